/*
 * Stand-in for the app's PHP backend at Common.baseUrl, a server that can't be had here: a small
 * working replacement on loopback that keeps users, wallets and payments in memory and answers
 * the endpoints the app posts to as the app reads them. Razorpay's side of a payment is a billing
 * stand-in inside it: a payment is unpaid unless a test's own call to capture() records it.
 * Alone: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.BackendKt
 */
package stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap

class Backend(port: Int = 0, private val minDeposit: Int = 100, private val maxDeposit: Int = 50000) {
    class User(val id: Int, val form: Map<String, String>) {
        var wallet = 0
    }

    /** Users by mobile. */
    val users = ConcurrentHashMap<String, User>()

    /** Credited payments: mobile, payment id, amount. */
    val history = mutableListOf<Triple<String, String, Int>>()

    /** The endpoints called, in order. */
    val calls = mutableListOf<String>()

    /** Razorpay's side: captured payment ids with their amount in rupees. */
    private val captured = ConcurrentHashMap<String, Int>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url get() = "http://localhost:${server.address.port}/"

    init {
        route("signup.php") { form ->
            val mobile = form.getValue("user_phone")
            if (users.containsKey(mobile)) {
                JSONObject().put("success", "0").put("data", JSONObject().put("msg", "Mobile number already registered"))
            } else {
                val user = User(users.size + 1, form)
                users[mobile] = user
                JSONObject().put("success", "1").put("data", JSONObject().put("name", form["user_name"])
                    .put("email", form["user_email"]).put("wallet", "0").put("user_id", user.id.toString())
                    .put("msg", "Registered successfully"))
            }
        }
        route("get_wallet.php") { form ->
            val user = users[form["user_id"]]
                ?: return@route JSONObject().put("success", "0").put("data", JSONObject().put("msg", "User not found"))
            JSONObject().put("success", "1").put("data", JSONObject().put("wallet", user.wallet.toString())
                .put("min_deposite", minDeposit.toString()).put("max_deposite", maxDeposit.toString()))
        }
        route("razorpay_debug_payment.php") { form ->
            val paid = captured.containsKey(form["payment_id"])
            JSONObject().put("status", "debug").put("payment_status", if (paid) "captured" else "unpaid")
                .put("payment_captured", paid).put("http_code", 200)
        }
        route("razorpay_verify_and_update_wallet_with_history.php") { form ->
            val mobile = form["user_id"] ?: ""
            val paymentId = form["payment_id"] ?: ""
            val user = users[mobile]
            val amount = captured[paymentId]
            when {
                user == null -> JSONObject().put("status", "error").put("message", "User not found")
                amount == null -> JSONObject().put("status", "failed").put("message", "Payment not captured")
                history.any { it.second == paymentId } ->
                    JSONObject().put("status", "duplicate").put("message", "Payment already processed")
                else -> {
                    user.wallet += amount
                    history += Triple(mobile, paymentId, amount)
                    JSONObject().put("status", "success").put("message", "Wallet updated.")
                        .put("amount_added", amount.toString())
                }
            }
        }
        server.start()
    }

    fun capture(paymentId: String, amount: Int) {
        captured[paymentId] = amount
    }

    fun stop() = server.stop(0)

    private fun route(name: String, answer: (Map<String, String>) -> JSONObject) {
        server.createContext("/$name") { exchange ->
            val form = String(exchange.requestBody.readBytes()).split("&").filter { "=" in it }.associate {
                val (key, value) = it.split("=", limit = 2)
                URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
            }
            val body = synchronized(this) {
                calls += name
                answer(form).toString().toByteArray()
            }
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }
}

fun main(args: Array<String>) {
    println("Backend stand-in at " + Backend(args.firstOrNull()?.toInt() ?: 8080).url)
}
