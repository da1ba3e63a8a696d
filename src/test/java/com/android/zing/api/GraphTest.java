/*
 * Exercises the graph API client against the stub server, whose address startApp stores in base
 * before each test. It covers profile, friends and fan checks for a logged-in user, error answers
 * routed to the listener's error callbacks, and a multipart upload's progress reporting and
 * cancellation. A single Recorders.Graph listener collects every callback as text. answer() waits
 * for the next recorded callback and removes it, so results are read in the order the requests
 * were made.
 */
package com.android.zing.api;

import static com.dorvito.armedwarriors.TestSupport.*;
import static org.junit.Assert.*;

import com.android.zing.multipart.MultipartEntity;
import com.dorvito.armedwarriors.BaseActivity;
import com.dorvito.armedwarriors.Recorders;
import com.dorvito.armedwarriors.anhhungchien.ZingMeSDK;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GraphTest {
	BaseActivity activity;
	ZingMeSDK sdk = ZingMeSDK.getInstance();
	Recorders.Graph listener = new Recorders.Graph();

	@Before
	public void setUp() throws Exception {
		activity = startApp();
	}

	/**
	 * Runs the main looper through idleUntil until the listener has at least one call, then
	 * removes and returns the oldest one. idleUntil fails after about ten seconds, so a request
	 * that never calls back ends the test instead of hanging it.
	 */
	String answer() throws Exception {
		idleUntil(() -> !listener.calls.isEmpty());
		return listener.calls.remove(0);
	}

	@Test
	public void profileFriendsAndFanCheckOfTheLoggedInUser() throws Exception {
		login(activity, "alice");
		sdk.getMeInfo(activity, "id,displayname", listener);
		// The recorded line is "complete " followed by the response text, so removing that prefix
		// leaves the JSON body to parse.
		JSONObject me = new JSONObject(answer().substring("complete ".length()));
		assertEquals("1001", me.getString("id"));
		assertEquals("Alice", me.getString("displayname"));
		// Checks that the answer holds only the two fields named in the field list.
		assertEquals(2, me.length());
		sdk.getMeFriends(activity, listener);
		JSONObject friends = new JSONObject(answer().substring("complete ".length()));
		assertEquals("bob", friends.getJSONArray("data").getJSONObject(0).getString("username"));
		assertEquals("carol", friends.getJSONArray("data").getJSONObject(1).getString("username"));
		sdk.isFanOf(activity, "armedwarriors", listener);
		assertEquals("complete {\"isfan\":true}", answer());
		sdk.isFanOf(activity, "otherpage", listener);
		assertEquals("complete {\"isfan\":false}", answer());
	}

	@Test
	public void errorAnswersReachTheirOwnHandlers() throws Exception {
		// No login is made in this test, so the info request is expected to come back through
		// onZmeError about the access token, not through an HTTP failure.
		sdk.getMeInfo(activity, "id", listener);
		assertEquals("zme error invalid access_token", answer());
		// Calls the async graph API directly, with no parameters, on a path the stub does not
		// serve, so that a 404 reaches onHttpException with the URL in its message.
		ZME_ASyncGraphAPI.request(base + "/nowhere", new HashMap<String, String>(), listener);
		assertEquals("http HTTP 404 from " + base + "/nowhere", answer());
	}

	/**
	 * Writes a file of size zero bytes and wraps it in a MultipartEntity with a header, a part and
	 * an ending. The entity reports progress to the shared listener, and the file is posted to the
	 * stub's upload path. If onProgress asks to cancel, execute throws, and the catch checks that
	 * the cancel was recorded; either way, the method then checks that the file is no longer held
	 * open.
	 */
	File upload(int size) throws IOException {
		File file = File.createTempFile("upload", ".bin");
		Files.write(file.toPath(), new byte[size]);
		MultipartEntity entity = new MultipartEntity(file, "--h\r\n".getBytes(), "p\r\n".getBytes(), "--e--\r\n".getBytes(), MultipartEntity.BUFFER_SIZE_DEFAULT);
		entity.setListener(listener);
		HttpPost post = new HttpPost(base + "/upload");
		post.setEntity(entity);
		DefaultHttpClient client = new DefaultHttpClient();
		// a cancelled upload leaves the body short: the request then times out
		HttpConnectionParams.setSoTimeout(client.getParams(), 2000);
		try {
			client.execute(post);
		} catch (IOException e) {
			assertTrue(listener.calls.contains("cancel upload"));
		}
		// finished or cancelled, the upload has let go of its file
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			// Each open descriptor of this process is resolved to its target; any target equal to
			// the temp file means the entity still holds it.
			for (Path fd : fds.collect(Collectors.toList())) {
				try {
					// A descriptor that closes between the listing and this read throws, and is
					// skipped.
					assertNotEquals(file.getCanonicalFile().toPath(), Files.readSymbolicLink(fd));
				} catch (IOException closedMeanwhile) {
				}
			}
		}
		return file;
	}

	@Test
	public void multipartUploadReportsProgressAndStopsWhenCancelled() throws Exception {
		upload(10000);
		// The expected sequence is started with the full byte count, then rising percentages
		// ending at 100, then finished.
		assertEquals("[started 10000, progress 40, progress 81, progress 100, finished]", listener.calls.toString());
		listener.calls.clear();
		// With cancelFrom at 40, onProgress returns 1 at the first report of 40. The second upload
		// therefore records started, progress 40 and cancel upload, and never finished.
		listener.cancelFrom = 40;
		upload(10000);
		assertEquals("[started 10000, progress 40, cancel upload]", listener.calls.toString());
	}
}
