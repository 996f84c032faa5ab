// Stand-in for the query server that answers Main's dossier requests; the real server is another
// program that can't be had here. Run without a build: java stubs/QueryServer.java <port>
// It listens on 127.0.0.1:<port>, and for each connection reads the request as Main sends it (the
// dossier id immediately followed by the language, no line end), answers one line "OK <request>",
// and closes the connection.

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class QueryServer {
	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("Query server stand-in listening on 127.0.0.1:" + port);
		while (true) {
			Socket socket = server.accept();
			try {
				// One read of what arrives: the client sends no line end and waits for the reply.
				InputStream in = socket.getInputStream();
				byte[] buffer = new byte[1024];
				int n = in.read(buffer);
				String request = n > 0 ? new String(buffer, 0, n, "UTF-8") : "";
				String reply = "OK " + request;
				PrintWriter writer = new PrintWriter(socket.getOutputStream(), true);
				writer.println(reply);
				System.out.println("Received: " + request + " Answered: " + reply);
			} catch (IOException e) {
				System.out.println("Connection failed: " + e);
			} finally {
				socket.close();
			}
		}
	}
}
