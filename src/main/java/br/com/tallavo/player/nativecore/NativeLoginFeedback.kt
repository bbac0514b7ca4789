/*
 * Holds the user-facing state of the current login attempt and turns exceptions into a stable
 * feedback code plus a Portuguese message. begin starts an attempt and bumps attemptId, and
 * advance moves through the known stages only while busy. success, fail or reset then end the
 * attempt. fail also builds a diagnostic JSON that noteSessionCleanup can extend and that is
 * exported only while status is "error". writeTo copies the whole state into a Bundle.
 */
package br.com.tallavo.player.nativecore

import android.os.Bundle
import br.com.tallavo.player.BuildConfig
import java.net.SocketTimeoutException
import javax.net.ssl.SSLException
import org.json.JSONObject

internal class NativeLoginFeedback {
    var attemptId: Long = 0
        private set
    var status: String = "idle"
        private set
    var stage: String = "connecting"
        private set
    var message: String = ""
        private set
    var code: String = ""
        private set
    var restoring: Boolean = false
        private set
    private var diagnostic: JSONObject = JSONObject()

    val busy: Boolean
        get() = status == "busy"

    /**
     * Refuses to start while another attempt is busy, so attemptId grows only for attempts that
     * actually begin. Each start clears the previous code and diagnostic.
     */
    fun begin(restoring: Boolean = false): Boolean {
        if (busy) return false
        attemptId += 1
        this.restoring = restoring
        status = "busy"
        stage = "connecting"
        message = stageMessage(stage)
        code = ""
        diagnostic = JSONObject()
        return true
    }

    fun advance(value: String) {
        if (!busy) return
        // Unknown stage names fall back to "connecting"; for example, advance("login") shows the
        // connecting message.
        stage = if (value in STAGES) value else "connecting"
        message = stageMessage(stage)
    }

    fun success() {
        status = "success"
        message = "Acesso confirmado."
        code = ""
        diagnostic = JSONObject()
    }

    fun fail(error: Exception) {
        // While restoring, a missing session just means the user has to log in again.
        if (restoring && error is ProtocolFailure && error.status == 401 && (error.requestPath == "/api/session" || error.requestPath.isBlank() && stage == "session")) {
            status = "idle"
            message = "Entre com o login e a senha da sua rádio."
            code = "SESSION_MISSING"
            diagnostic = JSONObject()
            return
        }
        // Otherwise failure() maps the error using the current stage, which only matters for a 401
        // with a blank request path.
        val resolved = failure(error, stage)
        status = "error"
        message = resolved.second
        code = resolved.first
        // Errors that are not a ProtocolFailure start from an empty object. The version, stage and
        // feedback code are added to the diagnostic in every error case.
        diagnostic = (error as? ProtocolFailure)?.sanitizedDiagnostic() ?: JSONObject()
        diagnostic
            .put("appVersion", BuildConfig.VERSION_NAME)
            .put("versionCode", BuildConfig.VERSION_CODE)
            .put("stage", stage)
            .put("feedbackCode", code)
    }

    fun noteSessionCleanup(value: String) {
        // Records only the listed cleanup results, and only onto an error diagnostic; any other
        // value or status drops it.
        if (status == "error" && value in setOf("confirmed", "pending", "not-created", "superseded")) {
            diagnostic.put("sessionCleanup", value)
        }
    }

    /**
     * Outside the error status the diagnostic is withheld, even if one was built earlier.
     */
    fun diagnosticForSupport(): String = if (status == "error") diagnostic.toString() else ""

    fun reset() {
        status = "idle"
        message = ""
        code = ""
        stage = "connecting"
        restoring = false
        diagnostic = JSONObject()
    }

    fun writeTo(bundle: Bundle) {
        bundle.putLong("loginAttemptId", attemptId)
        bundle.putString("loginStatus", status)
        bundle.putString("loginStage", stage)
        bundle.putString("loginMessage", message)
        bundle.putString("loginCode", code)
        bundle.putBoolean("loginRestoring", restoring)
        // Goes through diagnosticForSupport, so the bundle receives an empty string unless the
        // attempt failed.
        bundle.putString("loginDiagnostic", diagnosticForSupport())
    }

    companion object {
        private val STAGES = setOf("connecting", "credentials", "session", "config", "catalog", "playlists")

        fun stageMessage(stage: String): String = when (stage) {
            "credentials" -> "Conferindo seu login e sua senha…"
            "session" -> "Confirmando o acesso deste dispositivo…"
            "config" -> "Carregando as configurações da sua rádio…"
            "catalog" -> "Carregando a programação da sua rádio…"
            "playlists" -> "Confirmando as playlists selecionadas na rádio…"
            else -> "Conectando ao servidor Exemplo…"
        }

        /**
         * Checks are ordered and the first match wins: body-format problems come before status
         * codes, and specific 401, 409 and 403 codes come before the generic status branches. For
         * example, a 401 from "/api/catalog" skips the credentials check and becomes
         * SESSION_UNAVAILABLE. A 401 with a blank path during stage "credentials" becomes
         * INVALID_CREDENTIALS.
         */
        fun failure(error: Exception, stage: String = "connecting"): Pair<String, String> {
            if (error is ProtocolFailure) {
                if (error.code == "JSON_RESPONSE_TOO_LARGE") return "RESPONSE_TOO_LARGE" to "A programação recebida excede o limite seguro do aplicativo. Copie o diagnóstico e envie ao Exemplo."
                // 5xx responses skip the content-type and encoding checks, so a 503 with an
                // invalid content type is reported as SERVER_UNAVAILABLE by the later 500..599
                // branch.
                if (error.status !in 500..599 && error.code in setOf("INVALID_JSON_CONTENT_TYPE", "INVALID_JSON_ENCODING")) return "UNEXPECTED_SERVER_RESPONSE" to "O acesso recebeu uma resposta inesperada ao carregar a rádio. Copie o diagnóstico e envie ao Exemplo."
                if (error.code == "INVALID_JSON" && error.status !in 500..599 && error.requestPath in setOf("/api/catalog", "/api/player/playlists")) return "INVALID_SERVER_RESPONSE" to "A programação recebida não pôde ser lida pelo aplicativo. Copie o diagnóstico e envie ao Exemplo."
                // INVALID_JSON from any other path shares the same code but gets a retry message
                // instead of a request to send the diagnostic.
                if (error.code == "INVALID_JSON" && error.status !in 500..599) return "INVALID_SERVER_RESPONSE" to "O servidor enviou uma resposta que o aplicativo não conseguiu validar. Tente novamente em instantes."
                if (error.status == 401 && (error.requestPath == "/api/login" || error.requestPath.isBlank() && stage == "credentials")) return "INVALID_CREDENTIALS" to "Login ou senha inválidos. Confira os dados e tente novamente."
                if (error.status == 409 && error.requestPath == "/api/login" && error.code == "PLAYER_SESSION_ACTIVE") return error.code to "Esta vaga já está ocupada em outro aparelho. Saia da rádio no outro aparelho para entrar neste dispositivo."
                if (error.status == 409 && error.requestPath == "/api/login" && error.code == "PLAYER_LIMIT_REACHED") return error.code to "Todas as vagas desta rádio estão ocupadas. Saia da rádio em outro aparelho para liberar uma vaga e entrar neste dispositivo."
                if (error.status == 403 && error.code == "RADIO_DISABLED") return error.code to "Esta rádio está desativada. Entre em contato com o Exemplo para liberar o acesso."
                if (error.status == 403 && error.code == "TRIAL_EXPIRED") return error.code to "O período de teste desta rádio terminou. Entre em contato com o Exemplo para reativar o acesso."
                // Matches on the code alone, whatever the status, and so runs ahead of the generic
                // 401 and 403 branches.
                if (error.code == "NIGHT_PRESENCE_EXPIRED") return error.code to "A sessão anterior foi encerrada por falta da confirmação noturna. Entre novamente para continuar."
                if (error.status == 401) return "SESSION_UNAVAILABLE" to "Sua sessão não está válida. Entre novamente com o login e a senha da rádio."
                if (error.status == 403) return "ACCESS_DENIED" to "O acesso desta rádio não foi autorizado. Entre em contato com o responsável pela rádio."
                if (error.status == 429) return "TOO_MANY_ATTEMPTS" to "Muitas tentativas de acesso. Aguarde um pouco antes de tentar novamente."
                if (error.status in 500..599) return "SERVER_UNAVAILABLE" to "O servidor Exemplo não conseguiu concluir o acesso agora. Tente novamente em instantes."
                // Catches 409s not matched above, such as PLAYER_SESSION_ACTIVE returned by a path
                // other than "/api/login".
                if (error.status == 409) return "ACCESS_CHANGED" to "As informações de acesso mudaram durante a validação. Tente entrar novamente."
                return "ACCESS_FAILED" to "Não foi possível concluir o acesso. Confira os dados e tente novamente."
            }
            // A TransportFailure is classified by its cause. Any cause other than a socket timeout
            // or an SSL error gives CONNECTION_UNAVAILABLE.
            if (error is TransportFailure) return when (error.cause) {
                is SocketTimeoutException -> "CONNECTION_TIMEOUT" to "O servidor demorou para responder. Confira sua conexão e tente novamente."
                is SSLException -> "SECURE_CONNECTION_FAILED" to "Não foi possível estabelecer uma conexão segura com a Exemplo. Confira a data e a hora do aparelho e tente novamente."
                else -> "CONNECTION_UNAVAILABLE" to "Não foi possível conectar ao servidor Exemplo. Confira sua internet e tente novamente."
            }
            // A storage failure gets its own code so that it is not mistaken for a network or
            // server problem.
            if (error is NativeStorageFailure) return "DEVICE_STORAGE_UNAVAILABLE" to "O aplicativo não conseguiu acessar o armazenamento seguro deste aparelho. Confira o espaço disponível e tente novamente."
            // Any other exception type falls through to the generic ACCESS_FAILED with a hint to
            // contact support.
            return "ACCESS_FAILED" to "Não foi possível concluir o acesso. Tente novamente. Se continuar, entre em contato com o Exemplo."
        }
    }
}
