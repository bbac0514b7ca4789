/*
 * Matches a free-text help question against a JSON help catalogue of categories and articles, and
 * returns a JSON verdict. Text is normalized by stripping accents, lowercasing and removing
 * punctuation, then split into tokens with stop words removed and aliases folded. search first
 * filters active articles and tries an exact normalized match against each article's title,
 * questions and keywords. Failing that, it ranks articles by IDF-weighted token overlap. The
 * verdict's type is answer, clarify or not-found, with up to three candidate articles, and on
 * answer also the chosen article.
 */
package br.com.tallavo.player.nativecore

import java.text.Collator
import java.text.Normalizer
import java.util.Locale
import kotlin.math.ln
import org.json.JSONArray
import org.json.JSONObject

object NativeHelpMatcher {
  /**
   * Stop words are compared after normalize, so entries are unaccented and lowercase; a question
   * made only of them yields no tokens, and search returns not-found.
   */
  private val stop = "a ao aos aquela aquele aquilo as ate com como da das de dela dele do dos e ela ele em entre essa esse esta este estou eu fazer fiz foi fui ha isso isto ja la lhe lo mais me meu minha muito na nas nesse nessa no nos nossa nosso o os ou para pelo pela pelos pelas por porque pra qual quando que quem quero se sera seu sua sobre sou tem tenho ter um uma uns umas voce voces radio player duvida preciso poderia favor ajuda gostaria saber funciona funcionando consigo".split(" ").toSet()
  /**
   * Folds misspellings, plurals and verb forms onto one token so question and article wording
   * meet; "sem" folds to "nao", which search treats as negation.
   */
  private val aliases = mapOf("bluetoth" to "bluetooth", "bluetoot" to "bluetooth", "bluetut" to "bluetooth", "bluthoot" to "bluetooth", "blueetooth" to "bluetooth", "wats" to "whatsapp", "whats" to "whatsapp", "zap" to "whatsapp", "wi" to "wifi", "fi" to "wifi", "internet" to "internet", "conexao" to "internet", "conectividade" to "internet", "conexoes" to "internet", "musicas" to "musica", "faixas" to "musica", "cancao" to "musica", "playlist" to "playlist", "playlists" to "playlist", "senha" to "senha", "senhas" to "senha", "tocando" to "tocar", "toca" to "tocar", "tocar" to "tocar", "tocou" to "tocar", "reproduzindo" to "tocar", "reproduzir" to "tocar", "reproducao" to "tocar", "som" to "audio", "sons" to "audio", "audio" to "audio", "audios" to "audio", "sem" to "nao", "parou" to "parar", "para" to "parar", "parado" to "parar", "interrompe" to "parar", "interrompendo" to "parar", "travando" to "travar", "trava" to "travar", "travou" to "travar", "bloqueada" to "bloquear", "bloqueado" to "bloquear", "bloqueio" to "bloquear", "desligada" to "desligar", "desligado" to "desligar", "desliga" to "desligar", "desligou" to "desligar", "volume" to "volume", "offline" to "offline", "off" to "offline")

  /**
   * Input is capped at 20000 chars. NFD splits accented letters so the combining-mark range can be
   * removed, and wifi is joined before punctuation is blanked, e.g. "Conexão Wi-Fi!" becomes
   * "conexao wifi".
   */
  fun normalize(value: String): String = Normalizer.normalize(value.take(20000), Normalizer.Form.NFD).replace(Regex("[\\u0300-\\u036f]"), "").lowercase().replace(Regex("wi[\\s-]+fi"), "wifi").replace(Regex("[^a-z0-9\\s]"), " ").replace(Regex("\\s+"), " ").trim()
  /**
   * Stop words drop before alias lookup and duplicates collapse after it, so "Conexão wifi
   * internet" gives [internet, wifi].
   */
  fun tokens(value: String): List<String> = normalize(value).split(" ").filter { it.isNotEmpty() && it !in stop }.map { aliases[it] ?: it }.distinct()
  /**
   * A missing or non-array key yields an empty list, so callers need no null checks.
   */
  private fun JSONObject.array(key: String) = optJSONArray(key)?.let { a -> (0 until a.length()).mapNotNull { a.opt(it) } } ?: emptyList<Any>()

  fun search(question: String, data: JSONObject, categoryId: String = ""): JSONObject {
    val inputNormal = normalize(question.take(1000)); val inputTokens = tokens(question.take(1000))
    // A category counts as active unless its active value is the boolean false; an empty
    // categoryId keeps every category.
    val categories = data.array("categories").filterIsInstance<JSONObject>().filter { it.opt("active") != false && (categoryId.isEmpty() || it.optString("id") == categoryId) }
    val categoryIds = categories.map { it.optString("id") }.toSet()
    // Articles use the same active rule, must belong to a kept category and need a non-blank
    // string body; only the first 600 are searched.
    val articles = data.array("articles").filterIsInstance<JSONObject>().filter { it.opt("active") != false && it.optString("categoryId") in categoryIds && it.opt("body") is String && it.getString("body").trim().isNotEmpty() }.take(600)
    fun result(type: String, candidates: List<JSONObject>, a: JSONObject? = null) = JSONObject().put("type", type).put("candidates", JSONArray(candidates)).apply { if (a != null) put("article", a) }
    if (inputTokens.isEmpty() || articles.isEmpty()) return result("not-found", emptyList())
    data class Field(val normal: String, val tokens: List<String>); data class Doc(val article: JSONObject, val fields: List<Field>)
    // Only string entries of title, questions and keywords become fields; each keeps its
    // normalized text for exact matching and its tokens for scoring.
    val docs = articles.map { article -> val fields = (listOf<Any?>(article.opt("title")) + article.array("questions") + article.array("keywords")).filterIsInstance<String>().map { Field(normalize(it), tokens(it)) }; Doc(article, fields) }
    val exact = docs.filter { it.fields.any { field -> field.normal == inputNormal } }
    // A single exact normalized match answers at once; several ask to clarify among the first
    // three.
    if (exact.size == 1) return result("answer", listOf(exact[0].article), exact[0].article); if (exact.size > 1) return result("clarify", exact.take(3).map { it.article })
    // Document frequency of each token, used for inverse-document-frequency weighting
    val df = mutableMapOf<String, Int>(); docs.forEach { doc -> doc.fields.flatMap { it.tokens }.toSet().forEach { df[it] = (df[it] ?: 0) + 1 } }
    // idf is at least 1 because df never exceeds docs.size, so totalWeight is positive. With 9
    // docs, a token in 1 doc gives 1+ln(10/2)≈2.61, and one in no doc gives 1+ln 10≈3.30.
    fun idf(token: String) = 1 + ln((docs.size + 1).toDouble() / ((df[token] ?: 0) + 1))
    val totalWeight = inputTokens.sumOf(::idf)
    // Example: 2 question tokens both in a 2-token field score 0.84·1+0.16·2/2=1.0. A field phrase
    // of 8+ chars contained in a multi-token question with coverage ≥0.5 is lifted to 0.9. A
    // multi-token question containing nao scales fields lacking nao by 0.74. Docs below 0.26 drop;
    // score ties sort by order ascending, then by id with a pt-BR collator.
    data class Scored(val doc: Doc, val score: Double, val overlap: Int)
    // Each document is scored by its best-matching field: weighted coverage of the question plus a small share of plain token overlap
    val scored = docs.map { doc -> var best = 0.0; var bestOverlap = 0; doc.fields.forEach { field ->
      if (field.tokens.isNotEmpty()) { val fieldTokens = field.tokens.toSet(); val overlap = inputTokens.filter { it in fieldTokens }; val weightedCoverage = overlap.sumOf(::idf) / totalWeight; var score = weightedCoverage * .84 + (overlap.size.toDouble() / maxOf(inputTokens.size, field.tokens.size)) * .16; if (field.normal == inputNormal) score = 1.1; if (inputTokens.size > 1 && field.tokens.size > 1 && field.normal.length >= 8 && inputNormal.contains(field.normal) && weightedCoverage >= .5) score = maxOf(score, .9); if ("nao" in inputTokens && "nao" !in fieldTokens && inputTokens.size > 1) score *= .74; if (score > best) { best = score; bestOverlap = overlap.size } }
    }; Scored(doc, best, bestOverlap) }.filter { it.score >= .26 }.sortedWith(compareByDescending<Scored> { it.score }.thenBy { it.doc.article.optDouble("order", 0.0) }.thenComparator { a, b -> Collator.getInstance(Locale.forLanguageTag("pt-BR")).compare(a.doc.article.optString("id"), b.doc.article.optString("id")) })
    val top = scored.firstOrNull() ?: return result("not-found", emptyList())
    val candidates = scored.take(3).map { it.doc.article }
    // Clarify when the best score is weak, or when a question of 4+ tokens shares fewer than 2
    // tokens with its best field.
    if (top.score < .6 || (inputTokens.size >= 4 && top.overlap < 2)) return result("clarify", candidates)
    // A close runner-up also forces clarify: top 0.70 and second 0.60 differ by 0.10, which is
    // under 0.13.
    val second = scored.getOrNull(1); if (second != null && second.score >= .56 && top.score - second.score < .13) return result("clarify", candidates)
    // Otherwise the top article is the answer and the only candidate.
    return result("answer", listOf(top.doc.article), top.doc.article)
  }
}
