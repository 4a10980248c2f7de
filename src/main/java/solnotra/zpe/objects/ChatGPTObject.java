package solnotra.zpe.objects;

import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPEString;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * The built-in object ChatGPT: ask(prompt) posts the prompt to the chat completions service at
 * the setting CHAT_SERVICE_URL, with the key CHAT_SERVICE_KEY, and gives the reply's text.
 */
public class ChatGPTObject extends ZPEStructure {
	private static final long serialVersionUID = 1L;

	private static final String MODEL = "gpt-4o-mini";

	public ChatGPTObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent) {
		super(runtime, parent, "ChatGPT");
		addNativeMethod("ask", args -> new ZPEString(ask(ObjectArguments.text(args, 0, "ChatGPT.ask"))));
	}

	private static String ask(String prompt) {
		ZPEMap message = new ZPEMap();
		message.put(new ZPEString("role"), new ZPEString("user"));
		message.put(new ZPEString("content"), new ZPEString(prompt));
		ZPEList messages = new ZPEList();
		messages.add(message);
		ZPEMap body = new ZPEMap();
		body.put(new ZPEString("model"), new ZPEString(MODEL));
		body.put(new ZPEString("messages"), messages);
		ZenithJSONParser json = new ZenithJSONParser();
		Object reply;
		int status;
		try {
			HttpRequest request = HttpRequest.newBuilder(URI.create(ZPEInstance.CHAT_SERVICE_URL.replaceAll("/+$", "") + "/chat/completions"))
					.timeout(Duration.ofSeconds(60))
					.header("Content-Type", "application/json")
					.header("Authorization", "Bearer " + ZPEInstance.CHAT_SERVICE_KEY)
					.POST(HttpRequest.BodyPublishers.ofString(json.jsonEncode(body))).build();
			HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
					.send(request, HttpResponse.BodyHandlers.ofString());
			status = response.statusCode();
			reply = json.jsonDecode(response.body(), false);
		} catch (Exception e) {
			throw new ZPERuntimeException("ChatGPT.ask: the chat service could not be reached. " + e.getMessage());
		}
		ZPEType content = member(first(member(reply, "choices")), "message");
		content = member(content, "content");
		if (status != 200 || content == null) {
			ZPEType error = member(member(reply, "error"), "message");
			throw new ZPERuntimeException("ChatGPT.ask: the chat service answered " + status + (error == null ? "." : ": " + error));
		}
		return content.toString();
	}

	private static ZPEType member(Object value, String key) {
		return value instanceof ZPEMap ? ((ZPEMap) value).get(new ZPEString(key)) : null;
	}

	private static ZPEType first(ZPEType value) {
		return value instanceof ZPEList && !((ZPEList) value).isEmpty() ? ((ZPEList) value).iterator().next() : null;
	}
}
