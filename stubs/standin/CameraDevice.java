/*
 * Stand-in for the IP camera device itself (a plain program, not the camera): serves one camera
 * over HTTP on ip:port, with the CGIs that the SDK stand-in calls, and answers the LAN search
 * probe for all cameras started with answerSearch. It checks user and password, draws JPEG frames
 * from its state, streams a PCM tone, counts talk bytes, and keeps pan/tilt, presets, patrol,
 * flip, resolution and alarm mode; get_status.cgi reports that state.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class CameraDevice {
	public final String id, ip, user, pwd;
	public final int port;
	public volatile int resolution = 8, flip, pan, tilt, alarm = -1, reinits;
	public volatile String moving = "none";
	public volatile boolean panPatrol, tiltPatrol;
	public volatile long talkBytes;
	public final int[][] presets = new int[7][];
	private final HttpServer server;

	public CameraDevice(String id, String ip, int port, String user, String pwd) throws IOException {
		this.id = id;
		this.ip = ip;
		this.port = port;
		this.user = user;
		this.pwd = pwd;
		server = HttpServer.create(new InetSocketAddress(ip, port), 16);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange x) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		String query = x.getRequestURI().getRawQuery();
		for (String kv : query == null ? new String[0] : query.split("&")) {
			String[] p = kv.split("=", 2);
			q.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
		}
		String cgi = x.getRequestURI().getPath().substring(1);
		if (!user.equals(q.get("user")) || !pwd.equals(q.get("pwd"))) {
			reply(x, 401, "bad user or password".getBytes("UTF-8"));
			return;
		}
		switch (cgi) {
		case "get_status.cgi":
			reply(x, 200, status().getBytes("UTF-8"));
			return;
		case "snapshot.cgi":
			reply(x, 200, frame());
			return;
		case "audio.cgi":
			stream(x);
			return;
		case "talk.cgi":
			try (InputStream in = x.getRequestBody()) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0;) {
					talkBytes += n;
				}
			}
			break;
		case "decoder_control.cgi":
			ptz(q.get("command"));
			break;
		case "camera_control.cgi":
			int value = Integer.parseInt(q.get("value"));
			if ("flip".equals(q.get("param"))) {
				flip = value;
			} else {
				resolution = value;
			}
			break;
		case "set_params.cgi":
			if ("1".equals(q.get("reinit_camera"))) {
				reinits++;
			}
			break;
		case "karassn_control.cgi":
			alarm = Integer.parseInt(q.get("command"));
			break;
		default:
			reply(x, 404, cgi.getBytes("UTF-8"));
			return;
		}
		reply(x, 200, "ok".getBytes("UTF-8"));
	}

	public String status() {
		return "id=" + id + "\nresolution=" + resolution + "\nflip=" + flip + "\npan=" + pan + "\ntilt=" + tilt
				+ "\nmoving=" + moving + "\npan_patrol=" + panPatrol + "\ntilt_patrol=" + tiltPatrol
				+ "\nalarm=" + alarm + "\ntalk_bytes=" + talkBytes + "\nreinits=" + reinits + "\n";
	}

	private void ptz(String command) {
		if (command.startsWith("PT_SET_RESET")) {
			presets[command.charAt(12) - '0'] = new int[] { pan, tilt };
		} else if (command.startsWith("PT_GO_RESET")) {
			int[] p = presets[command.charAt(11) - '0'];
			if (p != null) {
				pan = p[0];
				tilt = p[1];
			}
		} else if (command.endsWith("_STOP")) {
			moving = "none";
			if (command.equals("P_PATROL_STOP")) {
				panPatrol = false;
			} else if (command.equals("T_PATROL_STOP")) {
				tiltPatrol = false;
			}
		} else if (command.equals("P_PATROL")) {
			panPatrol = true;
		} else if (command.equals("T_PATROL")) {
			tiltPatrol = true;
		} else {
			moving = command.substring(2).toLowerCase();
			pan += moving.equals("left") ? -1 : moving.equals("right") ? 1 : 0;
			tilt += moving.equals("up") ? 1 : moving.equals("down") ? -1 : 0;
		}
	}

	/** A picture of the state at the current resolution (2, 8, 32: 160x120, 320x240, 640x480). */
	private byte[] frame() throws IOException {
		int w = resolution == 2 ? 160 : resolution == 32 ? 640 : 320;
		BufferedImage image = new BufferedImage(w, w * 3 / 4, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0x30, 0x60, 0x90));
		g.fillRect(0, 0, w, w * 3 / 4);
		g.setColor(Color.YELLOW);
		int x = (flip & 2) != 0 ? w - 20 : 0, y = (flip & 1) != 0 ? w * 3 / 4 - 20 : 0;
		g.fillRect(x, y, 20, 20);
		g.setColor(Color.WHITE);
		g.drawString(id + " pan " + pan + " tilt " + tilt + " alarm " + alarm, 4, w * 3 / 8);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/** A 500 Hz tone in 40 ms blocks of 8 kHz 16-bit mono PCM, at its own pace, until the client leaves. */
	private void stream(HttpExchange x) throws IOException {
		x.sendResponseHeaders(200, 0);
		try (OutputStream out = x.getResponseBody()) {
			byte[] block = new byte[640];
			for (int i = 0; i < 320; i++) {
				short s = (short) (8000 * Math.sin(2 * Math.PI * i / 16));
				block[2 * i] = (byte) s;
				block[2 * i + 1] = (byte) (s >> 8);
			}
			while (true) {
				out.write(block);
				out.flush();
				Thread.sleep(40);
			}
		} catch (IOException | InterruptedException e) {
		}
	}

	private static void reply(HttpExchange x, int code, byte[] body) throws IOException {
		x.sendResponseHeaders(code, body.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(body);
		}
	}

	/** Answers each search probe on udpPort of this machine with "id ip port" for every camera. */
	public static DatagramSocket answerSearch(int udpPort, final CameraDevice... cameras) throws IOException {
		final DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), udpPort));
		Thread t = new Thread() {
			public void run() {
				byte[] buffer = new byte[64];
				try {
					while (true) {
						DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
						socket.receive(probe);
						for (CameraDevice c : cameras) {
							byte[] answer = (c.id + " " + c.ip + " " + c.port).getBytes("UTF-8");
							socket.send(new DatagramPacket(answer, answer.length, probe.getSocketAddress()));
						}
					}
				} catch (IOException e) {
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return socket;
	}
}
