// Stand-in for the courier backend API: a small in-memory HTTP server used by the tests and the start under Robolectric.
package br.com.brimero.courier.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.UUID

/** In-memory courier backend over a copy of the starting data; one lock guards all state. */
class StubApiServer(data: JSONObject) {

    /** A refused request, answered with [code] and {"message": message}. */
    private class Refused(val code: Int, message: String) : Exception(message)

    private val lock = Any()
    private val state = JSONObject(data.toString()) // a private copy, so callers' objects stay untouched
    private val couriers = list("couriers")
    private val stores = list("stores")
    private val groups = list("groups")
    private val memberships = list("memberships")
    private val orders = list("orders")
    private val notifications = list("notifications")
    private val sessions = mutableMapOf<String, String>()
    private var server: HttpServer? = null

    init {
        val s = state.optJSONObject("sessions") ?: JSONObject()
        for (k in s.keys()) sessions[k] = s.optString(k)
    }

    companion object {
        private val FLOW = listOf("accepted", "at_pickup", "picked_up", "delivering", "delivered")
        private const val EXPIRED = "Sessão expirada. Entre novamente."

        /** Loads the starting data from a JSON file. */
        fun fromFile(path: String) = StubApiServer(JSONObject(File(path).readText()))

        /** args[0] = data file, args[1] = port; prints the base URL. */
        @JvmStatic
        fun main(args: Array<String>) {
            val stub = fromFile(args.getOrElse(0) { "stubs/stub-data.json" })
            println(stub.start(args.getOrNull(1)?.toInt() ?: 8080))
        }
    }

    /** Binds 127.0.0.1 on [port] (0 = any free port) and returns the base URL. */
    fun start(port: Int = 0): String {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { handle(it) }
        http.executor = null
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Live courier record. */
    fun courier(id: String): JSONObject = synchronized(lock) { byId(couriers, id) ?: error("No courier $id") }

    /** Live order record. */
    fun order(id: String): JSONObject = synchronized(lock) { byId(orders, id) ?: error("No order $id") }

    /** Live membership record, or null once removed. */
    fun membership(id: String): JSONObject? = synchronized(lock) { byId(memberships, id) }

    fun memberships(courierId: String): List<JSONObject> =
        synchronized(lock) { memberships.filter { s(it, "courier_id") == courierId } }

    /** Offers an order to a courier and notifies them. */
    fun offer(orderId: String, courierId: String) = synchronized(lock) {
        val o = order(orderId)
        o.put("status", "offered").put("offered_to", courierId).put("courier_id", "").put("issue_from_status", "")
        notify(courierId, orderId, "Nova corrida", "${s(storeOf(o), "name")} → ${s(o, "neighborhood")}.")
    }

    // ---- HTTP ----

    private fun handle(ex: HttpExchange) {
        var code = 200
        val body = try {
            synchronized(lock) { route(ex) }
        } catch (e: Refused) {
            code = e.code; obj("message" to e.message)
        } catch (e: Exception) {
            code = 500; obj("message" to (e.message ?: e.toString()))
        }
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): JSONObject = when ("${ex.requestMethod} ${ex.requestURI.path.trimEnd('/')}") {
        "POST /auth/google" -> auth(body(ex))
        "GET /courier" -> load(sessionCourier(ex))
        "POST /courier/actions" -> action(sessionCourier(ex), body(ex))
        else -> throw Refused(404, "Não encontrado.")
    }

    private fun body(ex: HttpExchange): JSONObject {
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        return try { JSONObject(text.ifBlank { "{}" }) } catch (e: Exception) { throw Refused(400, "JSON inválido.") }
    }

    private fun sessionCourier(ex: HttpExchange): JSONObject {
        val header = ex.requestHeaders.getFirst("Authorization") ?: ""
        val token = if (header.startsWith("Bearer ", ignoreCase = true)) header.substring(7).trim() else ""
        return sessions[token]?.let { byId(couriers, it) } ?: throw Refused(401, EXPIRED)
    }

    // ---- auth ----

    private fun auth(req: JSONObject): JSONObject {
        val claims = jwtPayload(s(req, "idToken"))
        val email = s(claims, "email").trim()
        if (email.isEmpty()) throw Refused(400, "Token do Google inválido.")
        val pending = obj("status" to "pending", "message" to "Seu acesso foi solicitado. Aguarde a aprovação da operação.")
        val c = couriers.find { s(it, "email").equals(email, ignoreCase = true) }
        if (c == null) {
            couriers.add(obj("id" to "c-" + UUID.randomUUID(), "name" to s(claims, "name").ifBlank { email },
                "email" to email, "status" to "pending", "online" to 0))
            return pending
        }
        if (c.optBoolean("deletion_requested")) throw Refused(403, "Acesso não autorizado.")
        if (s(c, "status") == "pending") return pending
        if (s(c, "status") != "approved") throw Refused(403, "Acesso não autorizado.")
        if (req.optBoolean("legalAccepted") && !c.optBoolean("terms_accepted")) acceptTerms(c)
        val token = UUID.randomUUID().toString()
        sessions[token] = s(c, "id")
        return obj("status" to "approved", "token" to token)
    }

    /** Payload of an unsigned JWT, or null when unreadable. */
    private fun jwtPayload(token: String): JSONObject? = try {
        // Only the payload segment is decoded. Signature, issuer, audience and expiry are never
        // checked, so any token whose payload has an email claim is accepted. Google ID tokens are
        // normally verified against Google's signing keys before their claims are trusted. Mapping
        // '+' and '/' lets payloads in standard Base64 decode as well.
        val part = token.split(".")[1].trimEnd('=').replace('+', '-').replace('/', '_')
        JSONObject(String(Base64.getUrlDecoder().decode(part), Charsets.UTF_8))
    } catch (e: Exception) {
        null
    }

    // ---- load ----

    private fun load(c: JSONObject): JSONObject {
        val cid = s(c, "id")
        val courier = obj("id" to cid, "name" to s(c, "name"), "email" to s(c, "email"), "online" to c.optInt("online"),
            "group_location_label" to s(c, "group_location_label"), "location_updated_at" to s(c, "location_updated_at"))
        if (hasPosition(c)) courier.put("latitude", c.optDouble("latitude")).put("longitude", c.optDouble("longitude"))
        val active = orders.filter {
            val st = s(it, "status")
            if (st == "offered") s(it, "offered_to") == cid else s(it, "courier_id") == cid && st != "delivered"
        }
        val delivered = orders.filter { s(it, "courier_id") == cid && s(it, "status") == "delivered" }
        val mine = memberships.filter { s(it, "courier_id") == cid }
        val joined = mine.filter { s(it, "status") == "joined" }.map { s(it, "group_id") }.toSet()
        val open = groups.filter { it.optBoolean("public") && s(it, "id") !in joined }
        val notes = notifications.filter { s(it, "courier_id") == cid }.reversed().sortedByDescending { instant(s(it, "created_at")) }
        return obj(
            "courier" to courier,
            "terms_required" to !c.optBoolean("terms_accepted"),
            "orders" to array(active) {
                val store = storeOf(it)
                pick(it, "id", "status", "store_id", "delivery_address", "neighborhood", "summary", "issue_from_status")
                    .put("store_name", s(store, "name")).put("pickup_address", s(it, "pickup_address").ifEmpty { s(store, "address") })
                    .put("fee_cents", it.optInt("fee_cents")).put("distance_km", it.optDouble("distance_km", 0.0))
                    .put("has_proof_photo", s(it, "photo").isNotEmpty())
            },
            "stores" to array(stores) { pick(it, "id", "name", "address") },
            "delivered" to array(delivered) {
                pick(it, "id", "neighborhood", "delivered_at").put("store_name", s(storeOf(it), "name"))
                    .put("fee_cents", it.optInt("fee_cents"))
            },
            "groups" to array(groups.filter { s(it, "id") in joined }) { pick(it, "id", "name", "city", "reference_address") },
            "invitations" to array(mine.filter { s(it, "status") == "invited" }) {
                val g = byId(groups, s(it, "group_id"))
                obj("id" to s(it, "id"), "group_id" to s(it, "group_id"), "group_name" to s(g, "name"),
                    "group_city" to s(g, "city"), "group_reference_address" to s(g, "reference_address"))
            },
            "public_groups" to array(open) { g ->
                val m = mine.find { s(it, "group_id") == s(g, "id") }
                pick(g, "id", "name", "city", "reference_address", "join_mode")
                    .put("membership_status", s(m, "status")).put("auto_approve_at", s(m, "auto_approve_at"))
            },
            "group_join_mode" to s(open.firstOrNull(), "join_mode"),
            "notifications" to array(notes) { pick(it, "id", "order_id", "title", "body", "created_at") },
        )
    }

    // ---- actions ----

    private fun action(c: JSONObject, a: JSONObject): JSONObject {
        val cid = s(c, "id")
        val message = when (val type = req(a, "type")) {
            "accept_terms" -> { acceptTerms(c); "Termos aceitos." }
            "online" -> {
                req(a, "online")
                val on = a.optBoolean("online")
                if (on && !c.optBoolean("terms_accepted")) throw Refused(400, "Aceite os termos para ficar online.")
                c.put("online", if (on) 1 else 0)
                if (on) "Você está online." else "Você está offline."
            }
            "location" -> {
                c.put("latitude", num(a, "latitude")).put("longitude", num(a, "longitude")).put("location_updated_at", now())
                "Localização atualizada."
            }
            "accept" -> {
                val o = order(cid, a, offered = true).put("status", "accepted").put("courier_id", cid).put("offered_to", "")
                notify(cid, s(o, "id"), "Corrida aceita", "Pedido ${s(o, "id")} aceito. Retire em ${s(storeOf(o), "name")}.")
                "Corrida aceita."
            }
            "decline" -> { order(cid, a, offered = true).put("offered_to", ""); "Corrida recusada." }
            "status" -> {
                val o = order(cid, a)
                val target = req(a, "status")
                val current = s(o, "status")
                val ok = when {
                    target !in FLOW -> false
                    current == "issue" -> target == s(o, "issue_from_status")
                    else -> FLOW.indexOf(current).let { it >= 0 && FLOW.indexOf(target) == it + 1 }
                }
                if (!ok) throw Refused(400, "Etapa inválida.")
                o.put("status", target).put("issue_from_status", "")
                if (target == "delivered") o.put("delivered_at", now())
                "Etapa atualizada."
            }
            "issue" -> {
                val o = order(cid, a)
                o.put("issue_description", req(a, "description"))
                if (s(o, "status") != "issue") o.put("issue_from_status", s(o, "status")).put("status", "issue")
                "Problema registrado."
            }
            "delivery_proof" -> {
                val o = order(cid, a).put("photo", req(a, "photo"))
                if (hasPosition(a)) o.put("latitude", num(a, "latitude")).put("longitude", num(a, "longitude"))
                "Foto registrada."
            }
            "accept_group_invite" -> { invite(cid, a).put("status", "joined"); "Você entrou no grupo." }
            "decline_group_invite" -> { memberships.remove(invite(cid, a)); "Convite recusado." }
            "request_group_join" -> {
                val g = byId(groups, req(a, "groupId"))?.takeIf { it.optBoolean("public") }
                    ?: throw Refused(400, "Grupo não encontrado.")
                if (memberships.any { s(it, "courier_id") == cid && s(it, "group_id") == s(g, "id") }) {
                    throw Refused(400, "Você já pediu para entrar neste grupo.")
                }
                val m = obj("id" to "m-" + UUID.randomUUID(), "group_id" to s(g, "id"), "courier_id" to cid)
                memberships.add(m)
                val city = s(c, "city").trim()
                if (s(g, "join_mode") == "public_auto_join_by_city" && city.isNotEmpty() && city.equals(s(g, "city").trim(), true)) {
                    m.put("status", "joined"); "Você entrou no grupo."
                } else {
                    m.put("status", "requested").put("auto_approve_at", Instant.now().plus(Duration.ofHours(24)).toString())
                    "Pedido enviado."
                }
            }
            "group_location" -> {
                c.put("group_location_label", req(a, "label"))
                if (hasPosition(a)) c.put("latitude", num(a, "latitude")).put("longitude", num(a, "longitude"))
                "Local de atuação salvo."
            }
            "register_push_token", "unregister_push_token" -> {
                val token = req(a, "token")
                val arr = c.optJSONArray("push_tokens") ?: JSONArray()
                val rest = (0 until arr.length()).map { arr.optString(it) } - token
                c.put("push_tokens", JSONArray(if (type.startsWith("register")) rest + token else rest))
                "Notificações atualizadas."
            }
            "request_account_deletion" -> {
                c.put("deletion_requested", true).put("deletion_requested_at", now()).put("online", 0)
                sessions.values.removeAll { it == cid }
                "Pedido de exclusão registrado."
            }
            else -> throw Refused(400, "Ação desconhecida: $type")
        }
        return obj("ok" to true, "message" to message)
    }

    private fun acceptTerms(c: JSONObject) {
        c.put("terms_accepted", true).put("terms_accepted_at", now())
    }

    /** The request's order, which must be offered to ([offered]) or else assigned to this courier. */
    private fun order(cid: String, a: JSONObject, offered: Boolean = false): JSONObject {
        val o = byId(orders, req(a, "orderId")) ?: throw Refused(400, "Pedido não encontrado.")
        val isOffer = s(o, "status") == "offered"
        if (isOffer != offered || s(o, if (offered) "offered_to" else "courier_id") != cid) throw Refused(400, "Pedido indisponível.")
        return o
    }

    /** This courier's open invitation. */
    private fun invite(cid: String, a: JSONObject): JSONObject = byId(memberships, req(a, "membershipId"))
        ?.takeIf { s(it, "courier_id") == cid && s(it, "status") == "invited" } ?: throw Refused(400, "Convite não encontrado.")

    private fun notify(cid: String, orderId: String, title: String, body: String) {
        notifications.add(obj("id" to "n-" + UUID.randomUUID(), "courier_id" to cid, "order_id" to orderId,
            "title" to title, "body" to body, "created_at" to now()))
    }

    // ---- helpers ----

    /** Mutable list of the records of a top-level array of the starting data. */
    private fun list(name: String): MutableList<JSONObject> {
        val arr = state.optJSONArray(name) ?: JSONArray()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.toMutableList()
    }

    private fun byId(items: List<JSONObject>, id: String) = items.find { s(it, "id") == id }

    private fun obj(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { put(it.first, it.second) } }

    private fun array(items: List<JSONObject>, map: (JSONObject) -> JSONObject) = JSONArray().apply { items.forEach { put(map(it)) } }

    /** Copy of the given string fields ("" when absent). */
    private fun pick(o: JSONObject, vararg keys: String) = JSONObject().apply { keys.forEach { put(it, s(o, it)) } }

    /** String field, or "" when absent or null. */
    private fun s(o: JSONObject?, k: String): String = if (o == null || o.isNull(k)) "" else o.optString(k)

    /** Required non-blank field. */
    private fun req(a: JSONObject, k: String): String =
        s(a, k).ifBlank { throw Refused(400, "Campo obrigatório ausente: $k") }

    /** Required numeric field. */
    private fun num(a: JSONObject, k: String): Double {
        req(a, k)
        return a.optDouble(k, Double.NaN).takeIf { it.isFinite() } ?: throw Refused(400, "Campo inválido: $k")
    }

    private fun hasPosition(o: JSONObject) = !o.isNull("latitude") && !o.isNull("longitude")

    private fun storeOf(o: JSONObject) = byId(stores, s(o, "store_id"))

    private fun instant(text: String): Instant = try { Instant.parse(text) } catch (e: Exception) { Instant.EPOCH }

    private fun now() = Instant.now().toString()
}
