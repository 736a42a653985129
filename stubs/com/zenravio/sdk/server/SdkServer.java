// Stand-in for the zenravio SDK's server (sign-in and billing are not rebuilt), for tests: it
// listens on 127.0.0.1 at a free port and serves GameSocket's frames, one connection at a time.
// It greets with type 3 (a fixed uuid) and type 2 (an SDK config), answers 1100 with an empty app
// config and 2010 with a guest account, every order message (3000-3002) unpaid (status 402), and
// anything else with 404.
package com.zenravio.sdk.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SdkServer implements Runnable {
	private final ServerSocket server;

	public SdkServer() throws IOException {
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread(this, "SdkServer").start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
				reply(out, 3, 200, "stub-uuid");
				reply(out, 2, 200, "{\"android\":{}}");
				for (;;) {
					int type = in.readInt();
					in.readFully(new byte[in.readInt()]);
					if (type == 1100) reply(out, type, 200, "{}");
					else if (type == 2010) reply(out, type, 200, "{\"uid\":\"guest\"}");
					else if (type >= 3000 && type <= 3002) reply(out, type, 402, "unpaid");
					else reply(out, type, 404, "");
				}
			} catch (IOException e) {
			}
		}
	}

	private void reply(DataOutputStream out, int type, int status, String text) throws IOException {
		byte[] data = text.getBytes("UTF-8");
		out.writeInt(type);
		out.writeInt(status);
		out.writeInt(data.length);
		out.write(data);
		out.flush();
	}
}
