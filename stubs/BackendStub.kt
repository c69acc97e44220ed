/*
 * Stand-in for the remote backend that DorbeVoViewModel talks to in remote mode; the real service is not here.
 * It keeps the lessons in memory and answers from the app's own rules (TeachingProgress, DemoData, ShoppingRules).
 * Start: mvn -q test-compile org.codehaus.mojo:exec-maven-plugin:3.6.4:java -Dexec.mainClass=com.dorbevo.demo.BackendStubKt -Dexec.classpathScope=test -Dexec.args=8000
 */
package com.dorbevo.demo

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class BackendStub {
    private class Lesson(val token: String) {
        var progress = TeachingProgress()
        val messages = mutableListOf<ChatLine>()
        val applied = mutableSetOf<String>()
    }

    private class Refused(val status: Int, message: String) : Exception(message)

    // Requests are handled one at a time on the server's own thread, so the state needs no lock.
    private val lessons = HashMap<String, Lesson>()
    private var server: HttpServer? = null

    /** Listens on 127.0.0.1; port 0 takes a free one. Returns the port. */
    fun start(port: Int): Int {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return s.address.port
    }

    /** Stops listening; the lessons stay for the next start. */
    fun stop() = server?.stop(0)

    private fun handle(x: HttpExchange) {
        val (status, text) = try {
            val body = x.requestBody.readBytes().decodeToString()
            200 to route(x.requestMethod, x.requestURI.path, x.requestHeaders.getFirst("Authorization"),
                if (body.isBlank()) JSONObject() else JSONObject(body)).toString()
        } catch (e: Refused) {
            e.status to e.message.orEmpty()
        } catch (e: Exception) {
            400 to (e.message ?: "请求无效。")
        }
        val bytes = text.toByteArray()
        x.responseHeaders.add("Content-Type", if (status == 200) "application/json" else "text/plain; charset=utf-8")
        x.sendResponseHeaders(status, bytes.size.toLong())
        x.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, auth: String?, body: JSONObject): JSONObject {
        val parts = path.trim('/').split('/')
        if (method == "GET" && path == "/health") return JSONObject().put("provider", "mock").put("configured", false)
        if (method == "POST" && path == "/v1/shopping/reply") return shopping(body)
        if (method == "POST" && path == "/v1/sessions") {
            val id = UUID.randomUUID().toString()
            val token = UUID.randomUUID().toString()
            lessons[id] = Lesson(token)
            return JSONObject().put("id", id).put("token", token)
        }
        if (parts.size < 3 || parts[0] != "v1" || parts[1] != "sessions") throw Refused(404, "没有这个接口。")
        val lesson = lessons[parts[2]] ?: throw Refused(404, "教学会话不存在。")
        if (auth != "Bearer ${lesson.token}") throw Refused(401, "会话令牌无效。")
        return when {
            parts.size == 3 && method == "GET" -> JSONObject().put("step", lesson.progress.step)
                .put("completed", lesson.progress.completed).put("messages", StateCodec.lines(lesson.messages))
            parts.size == 3 && method == "DELETE" -> { lessons.remove(parts[2]); JSONObject() }
            parts.size == 4 && parts[3] == "messages" && method == "POST" -> { teach(lesson, body); JSONObject().put("provider", "mock") }
            else -> throw Refused(404, "没有这个接口。")
        }
    }

    /** A request id is applied once, so a resent request does not move the lesson twice. */
    private fun teach(lesson: Lesson, body: JSONObject) {
        val requestId = body.getString("request_id")
        if (requestId in lesson.applied) return
        val now = lesson.progress
        if (body.getInt("expected_step") != now.step) throw Refused(409, "教学步骤已变化，请先同步。")
        val confirmed = body.getJSONArray("confirmed_checks")
        val seed = now.copy(checks = (0 until confirmed.length()).filter { confirmed.getBoolean(it) }.toSet())
        val action = body.getString("action")
        val next = when (action) { "complete" -> seed.advance(); "previous" -> seed.previous(); else -> seed }
        val text = body.getString("text")
        lesson.progress = next.copy(checks = emptySet())
        lesson.messages += ChatLine(true, text)
        lesson.messages += ChatLine(false, DemoData.reply(text, action, next.step, next.completed))
        lesson.applied += requestId
    }

    private fun shopping(body: JSONObject): JSONObject {
        val turn = ShoppingRules.turn(body.getString("text"), StateCodec.profile(body.getJSONObject("profile")))
        return JSONObject().put("reply", turn.reply).put("profile", StateCodec.profile(turn.profile))
            .put("items", JSONArray(turn.products.map { JSONObject().put("id", it.id) }))
            .put("suggestions", JSONArray(turn.suggestions)).put("provider", "mock")
    }
}

fun main(args: Array<String>) {
    val port = BackendStub().start(args.firstOrNull()?.toInt() ?: 8000)
    println("backend stand-in on http://127.0.0.1:$port")
}
