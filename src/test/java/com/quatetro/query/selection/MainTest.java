/*
 * Drives Main end to end: run writes request lines to a temporary file, calls Main.main with
 * filein= and fileout= arguments and reads back answer.txt, while peer stands up a one-shot
 * loopback server. Peer threads store what arrived in received, which the test thread checks after
 * Main returns. Every answer begins with JAVAPRESELECTION, so tests check the second line.
 */
package com.quatetro.query.selection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Written by peer threads and read by the test thread; in the cluster test both peers store
	 * the same request, so the check holds whichever wrote last.
	 */
	private volatile String received;

	/** Runs Main on a request file holding the given lines and returns the answer file's lines. */
	private List<String> run(String... lines) throws Exception {
		File in = folder.newFile();
		File out = new File(folder.getRoot(), "answer.txt");
		Files.write(in.toPath(), Arrays.asList(lines));
		Main.main(new String[] {"filein=" + in, "fileout=" + out});
		return Files.readAllLines(out.toPath());
	}

	/** A loopback peer that takes one request, keeps what arrived and answers one line, or none if null. */
	private ServerSocket peer(final String reply) throws Exception {
		// Port 0 lets the system choose a free port, which tests hand to Main through
		// getLocalPort.
		final ServerSocket server = new ServerSocket(0);
		new Thread() {
			public void run() {
				try (Socket socket = server.accept()) {
					InputStream in = socket.getInputStream();
					byte[] buffer = new byte[256];
					// One read is enough because the request arrives with no line end to wait for.
					int n = in.read(buffer);
					received = new String(buffer, 0, n, StandardCharsets.UTF_8);
					if (reply != null)
						new PrintWriter(socket.getOutputStream(), true).println(reply);
				} catch (Exception e) {
					received = e.toString();
				}
			}
		}.start();
		return server;
	}

	@Test
	public void usageWritesNoAnswer() throws Exception {
		File out = new File(folder.getRoot(), "answer.txt");
		// Neither call supplies both filein and fileout, and the test expects no answer file to
		// appear.
		Main.main(new String[] {"fileout=" + out});
		Main.main(new String[] {"in=x", "out=" + out});
		assertFalse(out.exists());
	}

	@Test
	public void actionZeroAnswersOk() throws Exception {
		assertEquals(Arrays.asList("JAVAPRESELECTION", "OK"), run("[GENERAL]", "ACTION=0"));
	}

	@Test
	public void oneServerSendsDossierAndLanguageAndWritesReply() throws Exception {
		try (ServerSocket server = peer("DOSSIER 42 FOUND")) {
			List<String> answer = run("[GENERAL]", "NUDOSS=42", "LANG=N", "[CONNECTION]", "HOST=127.0.0.1",
					"PORT=" + server.getLocalPort());
			// The request is the dossier number followed directly by the language letter, with no
			// separator.
			assertEquals("42N", received);
			assertEquals(Arrays.asList("JAVAPRESELECTION", "DOSSIER 42 FOUND"), answer);
		}
		// A peer that closes without replying makes Main answer ERROR_CONNECTION.
		try (ServerSocket silent = peer(null)) {
			assertEquals("ERROR_CONNECTION", run("[GENERAL]", "NUDOSS=42", "LANG=N", "[CONNECTION]",
					"HOST=127.0.0.1", "PORT=" + silent.getLocalPort()).get(1));
		}
	}

	@Test
	public void clusterSkipsInvalidNodeAndFailsOver() throws Exception {
		try (ServerSocket silent = peer(null); ServerSocket server = peer("NODE 4")) {
			// Node 01 has no port, node 02's 99999 lies beyond the valid port range and node 03
			// never replies, so the answer has to come from node 04.
			List<String> answer = run("[GENERAL]", "NUDOSS=7", "LANG=F", "[CONNECTION]",
					"HOST=QUERY_CLUSTER_MODE", "PORT=X_4", "[CLUSTER_01]", "HOST=127.0.0.1",
					"[CLUSTER_02]", "HOST=127.0.0.1", "PORT=99999",
					"[CLUSTER_03]", "HOST=127.0.0.1", "PORT=" + silent.getLocalPort(),
					"[CLUSTER_04]", "HOST=127.0.0.1", "PORT=" + server.getLocalPort());
			assertEquals("7F", received);
			assertEquals(Arrays.asList("JAVAPRESELECTION", "NODE 4"), answer);
		}
	}

	@Test
	public void clusterWithoutValidNodeAnswersError() throws Exception {
		// Neither node has both a host and a port, and a PORT value with no node sections at all
		// also ends in plain ERROR rather than ERROR_CONNECTION.
		assertEquals("ERROR", run("[GENERAL]", "NUDOSS=7", "LANG=F", "[CONNECTION]",
				"HOST=QUERY_CLUSTER_MODE", "PORT=X_2", "[CLUSTER_01]", "HOST=127.0.0.1",
				"[CLUSTER_02]", "PORT=5000").get(1));
		assertEquals("ERROR", run("[CONNECTION]", "HOST=QUERY_CLUSTER_MODE", "PORT=X_Y").get(1));
	}
}
