/*
 * Stand-in for the school's server, which is neither in the project nor to be had. It answers the
 * calls of the app's ApiService over HTTP on this machine (the JDK's HTTP server), on data seeded
 * from school.json beside it and kept in memory while it runs. The tests and the start run it
 * in-process, on the port of the app's base_url setting.
 */
package com.obvaria.utilityappandroid.server

import com.google.gson.Gson
import com.obvaria.utilityappandroid.models.Route
import com.obvaria.utilityappandroid.models.RouteAPI
import com.obvaria.utilityappandroid.models.School
import com.obvaria.utilityappandroid.models.Stop
import com.obvaria.utilityappandroid.models.User
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

class SchoolServer(private val port: Int) {

    private class Account(val username: String, val password: String, val language: String,
                          val name: String, val surname: String, val iduserapp: Int)

    private class Seed(val oldestUpdate: String, val school: School, val user: Account, val routes: ArrayList<Route>)

    private val gson = Gson()
    private val seed = gson.fromJson(javaClass.getResource("school.json")!!.readText(), Seed::class.java)

    /** The oldest release mark of the app that login still serves. */
    var oldestUpdate = seed.oldestUpdate
    /** Each route's stops in the order of their weights, as a PUT stores them. */
    val routes = seed.routes.onEach { it.stops.sortBy { stop -> stop.stop_weight } }
    private val tokens = HashSet<String>()
    private var lastStopAddress = routes.flatMap { it.stops }.maxOf { it.idstopaddress }
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        http.createContext("/") { exchange ->
            val (code, body) = synchronized(this) { answer(exchange) }
            val bytes = if (body is ByteArray) body else gson.toJson(body ?: Any()).toByteArray()
            exchange.responseHeaders.set("Content-Type", if (body is ByteArray) "image/png" else "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = apply { http.start() }

    fun stop() = http.stop(0)

    private fun answer(exchange: HttpExchange): Pair<Int, Any?> {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val form = exchange.requestBody.reader().readText().split("&").filter { it.contains("=") }
            .associate { field -> field.split("=", limit = 2).map { URLDecoder.decode(it, "UTF-8") }.let { it[0] to it[1] } }

        if (path == "/logo.png") return 200 to javaClass.getResource("logo.png")!!.readBytes()
        if (path == "/login" && method == "POST") return login(form, exchange.requestHeaders.getFirst("Host"))
        val token = exchange.requestHeaders.getFirst("Authorization")
        if (token !in tokens) return 401 to null

        val id = path.removePrefix("/routes/").toIntOrNull()
        val route = routes.find { it.idroute == id }
        return when {
            path == "/logout" && method == "POST" -> { tokens.remove(token); 200 to null }
            path == "/routes" && method == "GET" -> 200 to RouteAPI(routes)
            path == "/routes" && method == "POST" -> {
                val newRoute = Route((routes.maxOfOrNull { it.idroute } ?: 0) + 1, form.getValue("route"),
                    form.getValue("color"), form.getValue("type"), form.getValue("is_late").toInt(), ArrayList())
                routes.add(newRoute)
                200 to mapOf("idroute" to newRoute.idroute)
            }
            route == null -> 404 to null
            method == "DELETE" -> { routes.remove(route); 200 to null }
            method == "PUT" -> {
                route.route = form.getValue("route")
                route.color = form.getValue("color")
                route.type = form.getValue("type")
                route.isLate = form.getValue("is_late").toInt()
                val stops = gson.fromJson(form.getValue("stops"), Array<Stop>::class.java) ?: emptyArray()
                stops.filter { it.idstopaddress == 0 }.forEach { it.idstopaddress = ++lastStopAddress }
                route.stops = ArrayList(stops.sortedBy { it.stop_weight })
                200 to route.stops
            }
            else -> 404 to null
        }
    }

    private fun login(form: Map<String, String>, host: String): Pair<Int, Any?> {
        val account = seed.user
        if (form["username"] != account.username || form["password"] != account.password) return 401 to null
        if (form.getValue("last_update") < oldestUpdate) return 410 to null
        val token = UUID.randomUUID().toString()
        tokens.add(token)
        val school = seed.school.copy(logo = "http://$host/" + seed.school.logo)
        return 200 to User(account.language, account.name, account.surname, account.iduserapp, token, school)
    }
}
