/*
 * Wraps the Telegram Bot API for a relay. poll long-polls getUpdates and reduces each human text
 * message to an Update. send expands {key} badge and {avatar:login} placeholders into custom_emoji
 * entities, calls sendMessage, and classifies the outcome. chatName fetches a chat label, and
 * addAvatarSticker uploads a PNG to a sticker set and then looks up its id. The badge and avatar
 * maps are swapped in whole, as immutable copies in volatile fields, so a concurrent send sees
 * either the old map or the new one. Every GET call goes through call, which puts the token in the
 * URL and parses the JSON reply.
 */
package world.losos.tgrelay;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class TelegramApi {

    /** Wynik wysyłki: OK, GONE (odbiorca niedostępny), FAILED (inny błąd). */
    enum Result { OK, GONE, FAILED }

    /** Skrócony rekord aktualizacji z Telegrama. */
    static final class Update {
        /**
         * Taken from update_id. It is 0 when that field is missing or not numeric, because asLong
         * falls back to its default.
         */
        final long updateId;
        /**
         * The chat.id value as a string, or empty when the message has no chat object.
         */
        final String chatId;
        final String sender;
        final String text;
        /**
         * The from.id value as a string, or empty when the message has no sender object.
         */
        final String fromId;

        Update(long updateId, String chatId, String sender, String text, String fromId) {
            this.updateId = updateId;
            this.chatId = chatId;
            this.sender = sender;
            this.text = text;
            this.fromId = fromId;
        }
    }

    /** Odznaka {klucz}: awaryjny znak i lista custom_emoji_id. */
    static final class Badge {
        final String fallback;
        /**
         * Each entry becomes one custom_emoji entity, and each is drawn with the same fallback
         * text. List.copyOf takes a snapshot, so later changes to the caller's list have no effect
         * here.
         */
        final List<String> tiles;

        Badge(String fallback, List<String> tiles) {
            this.fallback = fallback;
            this.tiles = List.copyOf(tiles);
        }
    }

    private final HttpClient http;
    private final String token;
    private final Messages messages;
    /**
     * Replaced as a whole by badges(...) and never mutated, so readers need no lock.
     */
    private volatile Map<String, Badge> badges = Map.of();
    /** Login → custom_emoji_id znacznika awatara. */
    private volatile Map<String, String> avatars = Map.of();
    /** Awaryjny znak dla znaczników awatarów. */
    private volatile String avatarFallback = "";

    TelegramApi(String token, Messages messages) {
        this.token = token;
        this.messages = messages;
        // This sets only the connect timeout. Each request gets its own overall timeout in call
        // and addAvatarSticker.
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .version(HttpClient.Version.HTTP_1_1)
                .build();
    }

    /** Long-poll getUpdates. Rzuca wyjątek przy błędzie sieci. */
    List<Update> poll(long offset, int timeout) throws Exception {
        // The client timeout is the long-poll timeout plus 10 seconds, so the server can hold the
        // request open without the client giving up first. For example, timeout 30 gives a
        // 40-second request limit. At most 20 updates come back per call.
        Map<String, Object> data = call("getUpdates",
                "offset=" + offset + "&limit=20&timeout=" + timeout, timeout + 10);
        List<Update> out = new ArrayList<>();
        if (data == null) {
            return out;
        }
        Object result = data.get("result");
        // An error reply without a result list yields an empty list. Only failures in sending or
        // parsing propagate as exceptions.
        if (!(result instanceof List<?> updates)) {
            return out;
        }
        for (Object raw : updates) {
            if (!(raw instanceof Map<?, ?> u)) {
                continue;
            }
            long updateId = asLong(u.get("update_id"), 0L);
            Object messageObj = u.get("message");
            // Only updates with a plain "message" object are kept, and every other update kind is
            // skipped.
            if (!(messageObj instanceof Map<?, ?> message)) {
                continue;
            }
            Object from = message.get("from");
            // Wiadomości od botów pomijamy.
            if (from instanceof Map<?, ?> fm && Boolean.TRUE.equals(fm.get("is_bot"))) {
                continue;
            }
            Object text = message.get("text"); // media/sticker bez tekstu pomijamy po cichu
            // Non-string or whitespace-only text is dropped, so every returned Update has
            // non-blank text.
            if (!(text instanceof String) || ((String) text).isBlank()) {
                continue;
            }
            // The sender stays "telegram" when there is no from object, or when it has no name and
            // no username.
            String sender = "telegram";
            String fromId = "";
            if (from instanceof Map<?, ?> fm) {
                Object id = fm.get("id");
                if (id != null) {
                    fromId = String.valueOf(id);
                }
                Object username = fm.get("username");
                Object firstName = fm.get("first_name");
                Object lastName = fm.get("last_name");
                String name = "";
                if (firstName instanceof String) {
                    name = ((String) firstName).trim();
                }
                // Worked example: first "Ann" and last " Lee " give "Ann Lee". With only a last
                // name "Lee", the outer trim removes the leading space. With neither name set, the
                // username branch below gives "@ann".
                if (lastName instanceof String && !((String) lastName).isBlank()) {
                    name = (name + " " + ((String) lastName).trim()).trim();
                }
                if (!name.isEmpty()) {
                    sender = name;
                } else if (username instanceof String) {
                    sender = "@" + username;
                }
            }
            String chatId = "";
            Object chat = message.get("chat");
            if (chat instanceof Map<?, ?> cm) {
                Object cid = cm.get("id");
                chatId = cid == null ? "" : String.valueOf(cid);
            }
            out.add(new Update(updateId, chatId, sender, (String) text, fromId));
        }
        return out;
    }

    /** Ustawia mapę {klucz} → odznaka. */
    void badges(Map<String, Badge> map) {
        // A null map clears all badges. Map.copyOf rejects null keys or values with an exception.
        badges = map == null ? Map.of() : Map.copyOf(map);
    }

    /** Ustawia mapę login → custom_emoji_id i awaryjny znak awatarów. */
    synchronized void avatars(Map<String, String> map, String fallback) {
        avatars = map == null ? Map.of() : Map.copyOf(map);
        // An empty fallback makes expand drop every avatar marker, even when its login is mapped.
        avatarFallback = fallback == null ? "" : fallback;
    }

    /**
     * Rozwija {klucz} do odznak custom emoji, a {avatar:login} do znacznika awatara.
     * Zwraca {tekst, json_entities} — entities null, gdy nic nie rozwinięto.
     */
    private String[] expand(String text) {
        // The volatile fields are read once, so the whole pass uses one consistent badge map, and
        // the avatar map and fallback are taken together as one avatars(...) call set them.
        Map<String, Badge> badgeMap = badges;
        Map<String, String> avatarMap;
        String fallback;
        synchronized (this) {
            avatarMap = avatars;
            fallback = avatarFallback;
        }
        // The text comes back untouched, with null entities, for null or empty text, or text with
        // no '{'. An empty badge map still lets {avatar:login} markers expand.
        if (text == null || text.isEmpty() || text.indexOf('{') < 0) {
            return new String[] { text, null };
        }
        StringBuilder out = new StringBuilder(text.length() + 16);
        List<String> entities = new ArrayList<>();
        // Java strings are UTF-16, so this always equals out.length(). Telegram measures entity
        // offsets and lengths in the same units.
        int utf16 = 0; // pozycja w jednostkach UTF-16 (offset entity liczony tak, jak czyta Telegram)
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '{') {
                // With no closing '}', end is -1 and the '{' is copied literally. An unknown key
                // also falls through, so "{x}" stays as it is, one character at a time.
                int end = text.indexOf('}', i);
                if (end > i) {
                    String key = text.substring(i + 1, end);
                    // {avatar:login} → znacznik awatara.
                    if (key.startsWith("avatar:")) {
                        // The number 7 is the length of "avatar:", so the rest of the key is the
                        // login.
                        String id = avatarMap.get(key.substring(7));
                        i = end + 1;
                        if (id == null || id.isEmpty() || fallback.isEmpty()) {
                            // An unmapped login still consumes the marker, so the placeholder
                            // disappears from the output.
                            continue; // brak w mapie → znacznik znika, reszta tekstu zostaje
                        }
                        // Worked example: "hi{avatar:bob}" becomes "hi" plus two spaces plus the
                        // fallback, so the entity offset is 4.
                        if (out.length() > 0 && out.charAt(out.length() - 1) != ' ') {
                            out.append("  ");
                            utf16 += 2;
                        }
                        // The entity covers only the first code point of the fallback. A
                        // surrogate-pair emoji gives length 2, and a BMP symbol gives length 1.
                        int alen = Character.charCount(fallback.codePointAt(0));
                        out.append(fallback);
                        entities.add("{\"type\":\"custom_emoji\",\"offset\":" + utf16
                                + ",\"length\":" + alen
                                + ",\"custom_emoji_id\":\"" + id + "\"}");
                        utf16 += alen;
                        // Spacje po znaczniku zastępujemy dwiema, jeśli dalej jest tekst.
                        while (i < text.length() && text.charAt(i) == ' ') {
                            i++;
                        }
                        if (i < text.length()) {
                            out.append("  ");
                            utf16 += 2;
                        }
                        continue;
                    }
                    Badge badge = badgeMap.get(key);
                    if (badge != null) {
                        // Dwie spacje przed odznaką, chyba że poprzedza ją już spacja.
                        if (out.length() > 0 && out.charAt(out.length() - 1) != ' ') {
                            out.append("  ");
                            utf16 += 2;
                        }
                        for (String id : badge.tiles) {
                            // Both branches give the fallback's UTF-16 length. Worked example:
                            // "Bob{vip}", with fallback "★" and two tiles, becomes "Bob  ★★" with
                            // entities at offsets 5 and 6, each of length 1.
                            int fbLen = badge.fallback.codePointCount(0, badge.fallback.length()) == 1
                                    ? Character.charCount(badge.fallback.codePointAt(0))
                                    : badge.fallback.length();
                            out.append(badge.fallback);
                            entities.add("{\"type\":\"custom_emoji\",\"offset\":" + utf16
                                    + ",\"length\":" + fbLen
                                    + ",\"custom_emoji_id\":\"" + id + "\"}");
                            utf16 += fbLen;
                        }
                        // Dwie spacje po odznace tylko, jeśli dalej jest tekst.
                        i = end + 1;
                        while (i < text.length() && text.charAt(i) == ' ') {
                            i++;
                        }
                        if (i < text.length()) {
                            out.append("  ");
                            utf16 += 2;
                        }
                        continue;
                    }
                }
            }
            out.append(c);
            utf16++;
            i++;
        }
        // The entities are joined into a JSON array string ready to pass as the entities
        // parameter.
        return new String[] { out.toString(), entities.isEmpty() ? null : "[" + String.join(",", entities) + "]" };
    }

    /** custom_emoji_id stickera z danym słowem kluczowym; bez trafienia — ostatni w zestawie. */
    private String findStickerId(String name, String keyword) throws Exception {
        // A failed or non-ok reply yields null, which addAvatarSticker treats as "id not found".
        Map<String, Object> data = call("getStickerSet", "name=" + encode(name), 15);
        if (data == null || !Boolean.TRUE.equals(data.get("ok"))) {
            return null;
        }
        Object setResult = data.get("result");
        if (!(setResult instanceof Map<?, ?> sm)) {
            return null;
        }
        Object stickers = sm.get("stickers");
        if (!(stickers instanceof List)) {
            return null;
        }
        String lastEmojiId = null;
        for (Object sk : (List<?>) stickers) {
            if (!(sk instanceof Map<?, ?> skm)) {
                continue;
            }
            Object emojiId = skm.get("custom_emoji_id");
            if (emojiId == null) {
                continue;
            }
            String eid = String.valueOf(emojiId);
            // This always holds the most recently seen id. With no keyword match, the last sticker
            // in the set that has an id is returned.
            lastEmojiId = eid;
            Object skeywords = skm.get("keywords");
            // The keyword must equal one of the listed keyword strings exactly.
            if (skeywords instanceof List && ((List<?>) skeywords).contains(keyword)) {
                return eid;
            }
        }
        return lastEmojiId;
    }

    /**
     * Dodaje PNG do zestawu custom emoji i zwraca custom_emoji_id odczytany z getStickerSet.
     * Null = błąd.
     */
    String addAvatarSticker(String set, long ownerId, String keyword, byte[] png, String emoji) {
        // The boundary is built from the hex nanoTime so that it changes from one upload to the
        // next.
        final String boundary = "----tgrelay" + Long.toHexString(System.nanoTime());
        StringBuilder head = new StringBuilder();
        head.append("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"user_id\"\r\n\r\n")
                .append(ownerId).append("\r\n");
        head.append("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"name\"\r\n\r\n")
                .append(set).append("\r\n");
        String sticker = "{\"sticker\":\"attach://head\",\"format\":\"static\",\"emoji_list\":[\""
                + emoji + "\"],\"keywords\":[\"" + keyword + "\"]}";
        head.append("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"sticker\"\r\n\r\n")
                .append(sticker).append("\r\n");
        // The header ends with a blank line, and the raw PNG bytes come directly after it.
        head.append("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"head\"; filename=\"head.png\"\r\n")
                .append("Content-Type: image/png\r\n\r\n");
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] headBytes = head.toString().getBytes(StandardCharsets.UTF_8);
        // The body is joined at the byte level because the PNG is binary and cannot pass through a
        // String.
        byte[] body = new byte[headBytes.length + png.length + tail.length];
        System.arraycopy(headBytes, 0, body, 0, headBytes.length);
        System.arraycopy(png, 0, body, headBytes.length, png.length);
        System.arraycopy(tail, 0, body, headBytes.length + png.length, tail.length);

        HttpRequest req = HttpRequest.newBuilder(
                URI.create("https://api.telegram.org/bot" + token + "/addStickerToSet"))
                .timeout(Duration.ofSeconds(30))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body))
                .build();
        try {
            // The HTTP status is not checked. Success is decided only by the "ok" field of the
            // JSON reply.
            HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
            Map<String, Object> data = Json.parseObject(resp.body());
            if (data != null && Boolean.TRUE.equals(data.get("ok"))) {
                // Odpowiedź nie zawiera id — szukamy go w getStickerSet.
                String id = findStickerId(set, keyword);
                if (id != null) {
                    return id;
                }
            }
            TgRelay.log(messages.get("avatar-refused", keyword, resp.body()));
        } catch (Exception e) {
            TgRelay.log(messages.get("avatar-failed", keyword, String.valueOf(e)));
        }
        return null;
    }

    /** Wysyła wiadomość do chat_id, bez parse_mode. */
    Result send(String chatId, String text) {
        // Odznaki → custom_emoji entities (patrz expand()).
        String[] exp = expand(text);
        // The form-encoded parameters are later sent as the query string of a GET through call.
        // Link previews and notifications are both turned off.
        StringBuilder body = new StringBuilder()
                .append("chat_id=").append(encode(chatId))
                .append("&text=").append(encode(exp[0]))
                .append("&disable_web_page_preview=true")
                .append("&disable_notification=true");
        if (exp[1] != null) {
            body.append("&entities=").append(encode(exp[1]));
        }
        try {
            Map<String, Object> data = call("sendMessage", body.toString(), 15);
            if (data != null && Boolean.TRUE.equals(data.get("ok"))) {
                return Result.OK;
            }
            // A reply without a description gives the text "null" here, because String.valueOf is
            // applied to a missing value.
            String desc = data == null ? "" : String.valueOf(data.get("description"));
            Object code = data == null ? null : data.get("error_code");
            // A 403 code or one of these descriptions means the recipient cannot be reached. That
            // is reported as GONE instead of a transient FAILED, and it is not logged.
            boolean gone = (code instanceof Number && ((Number) code).intValue() == 403)
                    || desc.contains("bot was blocked")
                    || desc.contains("chat not found")
                    || desc.contains("user is deactivated")
                    || desc.contains("bot is not a member");
            if (gone) {
                return Result.GONE;
            }
            // Any other refusal is logged with its description and returns FAILED. Exceptions also
            // return FAILED, after their own log line.
            TgRelay.log(messages.get("refused", desc));
        } catch (Exception e) {
            TgRelay.log(messages.get("send-failed", String.valueOf(e)));
        }
        return Result.FAILED;
    }

    /** Nazwa chatu (tytuł albo imię i login); pusta, gdy się nie uda. */
    String chatName(String chatId) {
        try {
            Map<String, Object> data = call("getChat", "chat_id=" + encode(chatId), 10);
            if (data == null || !Boolean.TRUE.equals(data.get("ok"))) {
                return "";
            }
            Object resultObj = data.get("result");
            if (!(resultObj instanceof Map<?, ?> chat)) {
                return "";
            }
            Object title = chat.get("title");
            // Groups and channels use their title. Private chats are built from the name parts,
            // for example "Ann Lee (@ann)", or just "@ann" when there is no name.
            if (title instanceof String && !((String) title).isBlank()) {
                return ((String) title).trim();
            }
            String name = "";
            Object first = chat.get("first_name");
            if (first instanceof String) {
                name = ((String) first).trim();
            }
            Object last = chat.get("last_name");
            if (last instanceof String && !((String) last).isBlank()) {
                name = (name + " " + ((String) last).trim()).trim();
            }
            Object username = chat.get("username");
            if (username instanceof String && !((String) username).isBlank()) {
                name = name.isEmpty() ? "@" + username : name + " (@" + username + ")";
            }
            return name;
        } catch (Exception e) {
            // Any exception in sending or parsing is reduced to an empty name.
            return "";
        }
    }

    /**
     * The query must already be URL-encoded, because it is appended to the URL verbatim. The reply
     * is parsed whatever its HTTP status, and an empty body gives null.
     */
    private Map<String, Object> call(String method, String query, int timeoutSec) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(
                URI.create("https://api.telegram.org/bot" + token + "/" + method + "?" + query))
                .timeout(Duration.ofSeconds(timeoutSec))
                .header("User-Agent", "TgRelay/1.0")
                .GET()
                .build();
        HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        String body = resp.body();
        if (body == null || body.isEmpty()) {
            return null;
        }
        return Json.parseObject(body);
    }

    private static String encode(String value) {
        // A null value is sent as an empty parameter. Form encoding turns spaces into '+'.
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    /**
     * Numbers are converted with longValue, so a fractional value is truncated. Numeric strings
     * are parsed, and anything else returns def.
     */
    private static long asLong(Object value, long def) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong((String) value);
            } catch (NumberFormatException ignored) {
                return def;
            }
        }
        return def;
    }
}
