/*
 * Stand-in for React Native's host: the bridge and the JavaScript app, which cannot run under
 * Robolectric (no JNI runtime, no JS engine). It does React Native's part and no more: it starts
 * the app as Android does, builds the native modules from the packages that MainApplication hands to
 * React Native through its reactHost, invokes module methods as the bridge would, and prints each
 * promise's result, each event emitted to JS and each headless task started. Its React context is
 * live as the bridge's is: a resumed activity that can go to background and back. `host …` lines
 * drive the device and service stand-ins (see README).
 */
package com.melvaza.host

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Looper
import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.facebook.react.runtime.ReactHostDelegate
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.Collections
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** A stand-in driven by `host <command> args…` lines. */
interface HostCommands {
    val commands: Map<String, (Host, List<String>) -> Unit>
}

class Host private constructor(val app: Application) {
    val output: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val context = BridgeReactContext(app)
    private val activityController = Robolectric.buildActivity(Activity::class.java).setup()
    val activity: Activity get() = activityController.get()
    private val modules = LinkedHashMap<String, NativeModule>()
    private val lazyModules = mutableMapOf<String, () -> NativeModule?>()
    private val pending = Collections.synchronizedList(mutableListOf<CompletableFuture<String>>())
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private val nativeModulesThread = Executors.newSingleThreadExecutor { Thread(it, "mqt_native_modules") }
    private var startId = 0
    private var lastPump = System.nanoTime()
    /** The last `host serve` URL; `$server/` in later lines stands for it. */
    private var server: String? = null

    @OptIn(com.facebook.react.common.annotations.UnstableReactNativeAPI::class)
    private fun start() {
        BridgeReactContext::class.java.getDeclaredField("mCatalystInstance").apply { isAccessible = true }
            .set(context, catalystInstance())
        context.onHostResume(activity)
        // The packages React Native was handed: the ReactHost's own delegate holds them.
        val reactHost = (app as ReactApplication).reactHost!!
        val delegate = reactHost.javaClass.getDeclaredField("reactHostDelegate").apply { isAccessible = true }
            .get(reactHost) as ReactHostDelegate
        for (pkg in delegate.reactPackages) {
            if (pkg is BaseReactPackage) {
                for (name in pkg.getReactModuleInfoProvider().getReactModuleInfos().keys) {
                    lazyModules[name] = { pkg.getModule(name, context) }
                }
            } else {
                @Suppress("DEPRECATION")
                pkg.createNativeModules(context).forEach(::register)
            }
        }
    }

    private fun register(module: NativeModule) {
        modules[module.name] = module
        module.initialize()
    }

    /** The module JS would reach under [name], created on first use as the bridge does. */
    fun module(name: String): NativeModule? =
        modules[name] ?: lazyModules[name]?.invoke()?.also(::register)

    /**
     * Only getJSModule, getNativeModule and getNativeModules are answered; every other
     * CatalystInstance method returns null, or false where it returns a boolean, unlike React
     * Native's instance, which runs JavaScript.
     */
    private fun catalystInstance(): CatalystInstance =
        proxy(CatalystInstance::class.java) { name, args ->
            when (name) {
                "getJSModule" -> jsModule(args!![0] as Class<*>)
                "getNativeModule" -> (args!![0] as? String)?.let(::module)
                "getNativeModules" -> modules.values
                else -> null
            }
        }

    /**
     * No JavaScript runs behind these modules: emit only prints the event, and any other method is
     * printed and returns null.
     */
    private fun jsModule(type: Class<*>): Any = proxy(type) { name, args ->
        when (name) {
            "emit" -> print("event ${args!![0]} ${json(args[1])}")
            "startHeadlessTask" -> {
                print("task ${args!![1]} ${json(args[2])}")
                // The JS task has nothing more to do here than the calls file does: it finishes.
                val taskId = args[0] as Int
                android.os.Handler(Looper.getMainLooper()).post {
                    HeadlessJsTaskContext.getInstance(context).finishTask(taskId)
                }
            }
            else -> print("js ${type.simpleName}.$name ${json(args?.toList())}")
        }
        null
    }

    private fun <T> proxy(type: Class<T>, handle: (String, Array<Any?>?) -> Any?): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, method, args ->
            when (method.name) {
                "toString" -> "host ${type.simpleName}"
                "hashCode" -> System.identityHashCode(self)
                "equals" -> self === args!![0]
                else -> handle(method.name, args) ?: if (method.returnType == Boolean::class.javaPrimitiveType) false else null
            }
        })

    fun print(line: String) {
        synchronized(output) {
            output.add(line)
            println(line)
        }
    }

    /**
     * Runs one line of a calls file: `Module.method [json args]` (waits for the promise), `& Module.method
     * [json args]` (does not wait), `host <command> args…`, blank or `#` comment. Returns the call's
     * printed result line, or "". `$server/` stands for the URL of the last `host serve`, `$files/`
     * and `$cache/` for the app's folders.
     */
    fun run(line: String): String {
        val text = line.trim().replace("\$server/", server ?: "\$server/")
            .replace("\$files/", "${app.filesDir}/").replace("\$cache/", "${app.cacheDir}/")
        if (text.isEmpty() || text.startsWith("#")) return ""
        if (text.startsWith("host ")) {
            val words = text.split(Regex("\\s+")).drop(1)
            hostCommand(words[0], words.drop(1))
            return ""
        }
        val async = text.startsWith("& ")
        val call = text.removePrefix("& ").trim()
        val head = call.substringBefore(' ')
        val args = JSONArray(call.substring(head.length).trim().ifEmpty { "[]" })
        val result = invoke(head.substringBefore('.'), head.substringAfter('.'), args)
        if (async) {
            pending.add(result)
            return ""
        }
        return await(result)
    }

    fun runFile(file: File) {
        file.readLines().forEach(::run)
        pending.toList().forEach { await(it) }
    }

    private fun invoke(moduleName: String, methodName: String, args: JSONArray): CompletableFuture<String> {
        val done = CompletableFuture<String>()
        val promise = HostPromise(done)
        val module = module(moduleName) ?: return done.also { promise.reject("E_HOST", "No module named $moduleName") }
        val method = module.javaClass.methods.firstOrNull {
            it.name == methodName && it.isAnnotationPresent(ReactMethod::class.java)
        } ?: return done.also { promise.reject("E_HOST", "No method $moduleName.$methodName") }
        var next = 0
        // Missing arguments become null through opt and extra ones are ignored, whereas React
        // Native's bridge refuses a call whose argument count does not match the method.
        val values = method.parameterTypes.map { type ->
            if (type == Promise::class.java) promise else argument(type, args.opt(next++))
        }
        nativeModulesThread.execute {
            try {
                method.invoke(module, *values.toTypedArray())
                if (Promise::class.java !in method.parameterTypes) done.complete("")
            } catch (e: Throwable) {
                // An exception thrown by the method becomes a rejection of its promise here; React
                // Native instead reports it as an error on the native modules thread, not to the
                // promise.
                val cause = (e as? java.lang.reflect.InvocationTargetException)?.targetException ?: e
                promise.reject("E_HOST", cause)
            }
        }
        return done
    }

    private fun argument(type: Class<*>, value: Any?): Any? {
        if (value == null || value == JSONObject.NULL) return null
        return when (type) {
            Int::class.javaPrimitiveType, Int::class.javaObjectType -> (value as Number).toInt()
            Double::class.javaPrimitiveType, Double::class.javaObjectType -> (value as Number).toDouble()
            Float::class.javaPrimitiveType, Float::class.javaObjectType -> (value as Number).toFloat()
            Long::class.javaPrimitiveType, Long::class.javaObjectType -> (value as Number).toLong()
            ReadableMap::class.java -> readable(value)
            ReadableArray::class.java -> readable(value)
            else -> value
        }
    }

    /** JSON as the bridge hands it to native code: numbers are doubles. */
    private fun readable(value: Any?): Any? = when (value) {
        is JSONObject -> JavaOnlyMap().also { map ->
            value.keys().forEach { key ->
                when (val v = readable(value.get(key))) {
                    null -> map.putNull(key)
                    is Double -> map.putDouble(key, v)
                    is Boolean -> map.putBoolean(key, v)
                    is String -> map.putString(key, v)
                    is JavaOnlyMap -> map.putMap(key, v)
                    is JavaOnlyArray -> map.putArray(key, v)
                }
            }
        }
        is JSONArray -> JavaOnlyArray().also { array ->
            for (i in 0 until value.length()) {
                when (val v = readable(value.get(i))) {
                    null -> array.pushNull()
                    is Double -> array.pushDouble(v)
                    is Boolean -> array.pushBoolean(v)
                    is String -> array.pushString(v)
                    is JavaOnlyMap -> array.pushMap(v)
                    is JavaOnlyArray -> array.pushArray(v)
                }
            }
        }
        is Number -> value.toDouble()
        JSONObject.NULL -> null
        else -> value
    }

    /** Waits for a promise while the main thread runs what is posted to it, as Android's would. */
    fun await(result: CompletableFuture<String>, timeoutMs: Long = 60_000): String {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!result.isDone && System.currentTimeMillis() < deadline) {
            pump()
            Thread.sleep(5)
        }
        pump()
        return if (result.isDone) result.get() else "timeout".also(::print)
    }

    /** Lets [ms] of time pass, running the main thread and delivering what the app starts. */
    fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            pump()
            Thread.sleep(5)
        }
        pump()
    }

    private fun pump() {
        val now = System.nanoTime()
        val elapsed = Duration.ofNanos(now - lastPump)
        lastPump = now
        shadowOf(Looper.getMainLooper()).idleFor(elapsed)
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedActivity ?: break
            val inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            val stream = (inner ?: intent).getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)
            // Started activities are only printed, never created; Android would launch them.
            print(listOfNotNull("activity", intent.action, inner?.action, stream ?: intent.data).joinToString(" "))
        }
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            val className = intent.component!!.className
            print("service ${className.substringAfterLast('.')} ${intent.action}")
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(className) as Class<Service>
            val controller = services.getOrPut(className) { Robolectric.buildService(type, intent).create() }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) {
            val intent = shadowApp.nextStoppedService ?: break
            services.remove(intent.component!!.className)?.let { stop(it) }
        }
        services.entries.removeAll { (_, controller) ->
            shadowOf(controller.get()).isStoppedBySelf.also { if (it) stop(controller) }
        }
    }

    private fun stop(controller: ServiceController<out Service>) {
        print("service ${controller.get().javaClass.simpleName} stopped")
        controller.destroy()
    }

    private fun hostCommand(name: String, args: List<String>) {
        when (name) {
            "wait" -> idle(args[0].toLong())
            "background" -> {
                context.onHostPause()
                activityController.pause().stop()
            }
            "foreground" -> {
                activityController.start().resume()
                context.onHostResume(activity)
            }
            "boot" -> {
                // Android hands BOOT_COMPLETED to the receivers that the manifest declares for it.
                val intent = Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName)
                for (info in app.packageManager.queryBroadcastReceivers(intent, 0)) {
                    // Each matching receiver is a new instance whose onReceive is called directly
                    // with no pending result, so goAsync gives null, unlike a broadcast that
                    // Android delivers.
                    val receiver = Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance()
                    (receiver as BroadcastReceiver).onReceive(app, intent)
                }
                pump()
            }
            "serve" -> {
                server = FileServer.start(File(args[0]), args.getOrNull(1)?.toLong())
                print("server $server")
            }
            else -> {
                val command = standIns.firstNotNullOfOrNull { it.commands[name] }
                    ?: throw IllegalArgumentException("Unknown host line: $name")
                command(this, args)
            }
        }
    }

    private inner class HostPromise(private val done: CompletableFuture<String>) : Promise {
        private fun settle(line: String) {
            if (done.isDone) return
            print(line)
            done.complete(line)
        }
        override fun resolve(value: Any?) = settle("resolve ${json(value)}")
        override fun reject(code: String, message: String?) = settle("reject $code $message")
        override fun reject(code: String, throwable: Throwable?) = reject(code, throwable?.message ?: throwable.toString())
        override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message ?: throwable?.message)
        override fun reject(throwable: Throwable) = reject("EUNSPECIFIED", throwable)
        /**
         * userInfo is dropped here, while React Native passes it to JavaScript along with the
         * error.
         */
        override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(throwable)
        override fun reject(code: String, userInfo: WritableMap) = reject(code, null as String?)
        override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = reject(code, throwable)
        override fun reject(code: String, message: String?, userInfo: WritableMap) = reject(code, message)
        override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) =
            reject(code ?: "EUNSPECIFIED", message, throwable)
        @Deprecated("Prefer passing a code") override fun reject(message: String) = reject("EUNSPECIFIED", message)
    }

    companion object {
        @Volatile var current: Host? = null
            private set

        /** The stand-ins that `host` lines reach, beyond the host's own lines. */
        val standIns: List<HostCommands> = listOf(PickerStandIn, OmiStandIn, MicStandIn, AnalyticsStandIn)

        /** Starts the host on the app Robolectric created from the manifest (MainApplication). */
        fun start(): Host {
            AndroidKeyStoreStandIn.install()
            MediaStandIn.install()
            AnalyticsStandIn.install(RuntimeEnvironment.getApplication())
            return Host(RuntimeEnvironment.getApplication()).also {
                current = it
                it.start()
                it.pump()
            }
        }

        fun json(value: Any?): String = when (val plain = plain(value)) {
            null -> "null"
            is Map<*, *> -> JSONObject(plain).toString()
            is Collection<*> -> JSONArray(plain).toString()
            is String -> JSONObject.quote(plain)
            else -> plain.toString()
        }

        private fun plain(value: Any?): Any? = when (value) {
            is ReadableMap -> value.toHashMap().mapValues { plain(it.value) }
            is ReadableArray -> value.toArrayList().map(::plain)
            is Map<*, *> -> value.mapValues { plain(it.value) }
            is Collection<*> -> value.map(::plain)
            else -> value
        }
    }
}
