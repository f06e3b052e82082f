/*
 * Stand-in for the camera SDK com.garvitia.ipca (outside code). An IpCamera talks HTTP to its
 * camera: get_status.cgi checks the account and reads the settings, snapshot.cgi gives the video
 * frames, audio.cgi streams 8 kHz 16-bit mono PCM, talk.cgi takes it, and the control CGIs move
 * and set the camera. The LAN search sends a UDP probe to the search address (the settings
 * ipca.search.host and ipca.search.port, this machine by default); each camera answers
 * "id ip port". Every change is posted through the default NSNotificationCenter, on the main
 * thread.
 */
package com.garvitia.ipca;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.misc1.objc.NSData;
import com.misc1.objc.NSDictionary;
import com.misc1.objc.NSNotificationCenter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IpCamera implements Serializable {
	public enum CAMERA_ERROR { OK, SOCKET_ERROR }
	public enum CAMERA_STATUS { DISCONNECTED, VERIFYING, CONNECTED, ACCOUNT_ERROR, ERROR }
	public enum PLAY_STATUS { STOPPED, PLAYING }
	public enum PTZ_COMMAND {
		T_UP, PT_UP_STOP, T_DOWN, PT_DOWN_STOP, P_LEFT, PT_LEFT_STOP, P_RIGHT, PT_RIGHT_STOP,
		T_PATROL, T_PATROL_STOP, P_PATROL, P_PATROL_STOP,
		PT_GO_RESET1, PT_GO_RESET2, PT_GO_RESET3, PT_GO_RESET4, PT_GO_RESET5, PT_GO_RESET6,
		PT_SET_RESET1, PT_SET_RESET2, PT_SET_RESET3, PT_SET_RESET4, PT_SET_RESET5, PT_SET_RESET6
	}

	/** Commands go out one at a time, in the order they were given. */
	private static final ExecutorService CONTROL = Executors.newSingleThreadExecutor();

	public String id, name, host, temp_ip, port, temp_port, user, pwd;
	public int host_type;
	public volatile boolean started;
	public volatile CAMERA_STATUS camera_status = CAMERA_STATUS.DISCONNECTED;
	public volatile PLAY_STATUS video_status = PLAY_STATUS.STOPPED;
	private String audio_buffer_time;
	private volatile int resolution;
	private transient volatile Thread video, audio;
	private transient volatile OutputStream talkOut;
	private transient volatile AviWriter recorder;

	public IpCamera() {
	}

	public IpCamera(String id, String host, String temp_ip, String port, String user, String pwd, int audio_buffer_time) {
		this.id = id;
		this.host = host;
		this.temp_ip = temp_ip;
		this.port = port;
		this.user = user;
		this.pwd = pwd;
		this.audio_buffer_time = String.valueOf(audio_buffer_time);
	}

	public String getIdentity() { return id; }
	public void setIdentity(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getHost() { return host; }
	public void setHost(String host) { this.host = host; }
	public String getPort() { return port; }
	public void setPort(String port) { this.port = port; }
	public String getUser() { return user; }
	public void setUser(String user) { this.user = user; }
	public String getPwd() { return pwd; }
	public void setPwd(String pwd) { this.pwd = pwd; }
	public String getAudio_buffer_time() { return audio_buffer_time; }
	public void setAudio_buffer_time(String time) { audio_buffer_time = time; }

	/** The resolution code: 2 for 160x120, 8 for 320x240, 32 for 640x480. */
	public int get_resolution() {
		return resolution;
	}

	/** The SDK clock in ms, as C's time(): also stored in t[0] when t is given. */
	public int times(int[] t) {
		int now = (int) (System.nanoTime() / 1000000);
		if (t != null) {
			t[0] = now;
		}
		return now;
	}

	/** Returns at once with VERIFYING; CONNECTED or the error follows from a thread. */
	public void start() {
		started = true;
		camera_status = CAMERA_STATUS.VERIFYING;
		new Thread() {
			public void run() {
				post("IPCamera_CameraStatusChanged_Notification", "status", CAMERA_STATUS.VERIFYING);
				CAMERA_STATUS status;
				try {
					temp_ip = InetAddress.getByName(host).getHostAddress();
					temp_port = port;
					HttpURLConnection c = open("get_status.cgi");
					if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
						for (String line : new String(read(c), "UTF-8").split("\n")) {
							if (line.startsWith("resolution=")) {
								resolution = Integer.parseInt(line.substring(11));
							}
						}
						status = CAMERA_STATUS.CONNECTED;
					} else {
						status = CAMERA_STATUS.ACCOUNT_ERROR;
					}
				} catch (Exception e) {
					status = CAMERA_STATUS.ERROR;
				}
				started = status == CAMERA_STATUS.CONNECTED;
				camera_status = status;
				post("IPCamera_CameraStatusChanged_Notification", "status", status);
			}
		}.start();
	}

	/** Fetches frames about ten times a second while playing; each is posted and recorded. */
	public synchronized void play_video() {
		if (camera_status != CAMERA_STATUS.CONNECTED || video != null) {
			return;
		}
		video = new Thread() {
			public void run() {
				try {
					while (video == this) {
						byte[] frame = read(open("snapshot.cgi"));
						post("IPCamera_Image_Notification", "data", new NSData(frame));
						AviWriter r = recorder;
						if (r != null) {
							r.frame(frame);
						}
						Thread.sleep(100);
					}
				} catch (Exception e) {
					Log.e("IpCamera", "video: " + e);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ie) {
					}
					synchronized (IpCamera.this) {
						if (video == this) {
							video = null;
							setVideoStatus(PLAY_STATUS.STOPPED);
						}
					}
				}
			}
		};
		setVideoStatus(PLAY_STATUS.PLAYING);
		video.start();
	}

	public synchronized void stop_video() {
		if (video != null) {
			video = null;
			setVideoStatus(PLAY_STATUS.STOPPED);
		}
	}

	private void setVideoStatus(PLAY_STATUS status) {
		video_status = status;
		post("IPCamera_VideoStatusChanged_Notification", "status", status);
	}

	/** Streams the camera's sound; each 40 ms block is due audio_buffer_time ms after arrival. */
	public synchronized void play_audio() {
		if (camera_status != CAMERA_STATUS.CONNECTED || audio != null) {
			return;
		}
		audio = new Thread() {
			public void run() {
				post("IPCamera_AudioStatusChanged_Notification", "status", PLAY_STATUS.PLAYING);
				int buffer = 0;
				try {
					buffer = Integer.parseInt(audio_buffer_time);
				} catch (NumberFormatException e) {
				}
				try (InputStream in = open("audio.cgi").getInputStream()) {
					byte[] block = new byte[640];
					for (int t = 0; audio == this; t += 40) {
						int n = in.readNBytes(block, 0, block.length);
						if (n < block.length) {
							break;
						}
						post("IPCamera_Audio_Notification", "tick", times(null) + buffer, "t", t, "data", new NSData(block.clone()));
					}
				} catch (IOException e) {
					Log.e("IpCamera", "audio: " + e);
				}
				synchronized (IpCamera.this) {
					if (audio == this) {
						audio = null;
					}
				}
				post("IPCamera_AudioStatusChanged_Notification", "status", PLAY_STATUS.STOPPED);
			}
		};
		audio.start();
	}

	public synchronized void stop_audio() {
		audio = null;
	}

	/** Opens the talk stream; talk() then sends the microphone's PCM until stop_talk(). */
	public synchronized void start_talk() {
		if (camera_status != CAMERA_STATUS.CONNECTED || talkOut != null) {
			return;
		}
		CONTROL.execute(new Runnable() {
			public void run() {
				try {
					HttpURLConnection c = open("talk.cgi");
					c.setDoOutput(true);
					c.setChunkedStreamingMode(640);
					talkOut = c.getOutputStream();
					post("IPCamera_TalkStatusChanged_Notification", "status", PLAY_STATUS.PLAYING);
				} catch (IOException e) {
					Log.e("IpCamera", "talk: " + e);
				}
			}
		});
	}

	public void talk(byte[] data, int length) {
		OutputStream out = talkOut;
		if (out != null && length > 0) {
			try {
				out.write(data, 0, length);
			} catch (IOException e) {
				stop_talk();
			}
		}
	}

	public synchronized void stop_talk() {
		final OutputStream out = talkOut;
		if (out == null) {
			return;
		}
		talkOut = null;
		post("IPCamera_TalkStatusChanged_Notification", "status", PLAY_STATUS.STOPPED);
		CONTROL.execute(new Runnable() {
			public void run() {
				try {
					out.close();
				} catch (IOException e) {
					Log.e("IpCamera", "talk: " + e);
				}
			}
		});
	}

	/** Writes every frame received from now on into an MJPEG AVI at path. */
	public void start_record(String path, int width, int height) {
		stop_record();
		try {
			recorder = new AviWriter(path, width, height);
		} catch (IOException e) {
			Log.e("IpCamera", "record: " + e);
		}
	}

	public void stop_record() {
		AviWriter r = recorder;
		recorder = null;
		if (r != null) {
			try {
				r.close();
			} catch (IOException e) {
				Log.e("IpCamera", "record: " + e);
			}
		}
	}

	public void ptz_control(PTZ_COMMAND command) {
		control("decoder_control.cgi?command=" + command);
	}

	public void set_flip(byte flip) {
		control("camera_control.cgi?param=flip&value=" + flip);
	}

	public void set_resolution(int resolution) {
		this.resolution = resolution;
		control("camera_control.cgi?param=resolution&value=" + resolution);
	}

	private void control(final String cgi) {
		CONTROL.execute(new Runnable() {
			public void run() {
				try {
					open(cgi).getResponseCode();
				} catch (IOException e) {
					Log.e("IpCamera", cgi + ": " + e);
				}
			}
		});
	}

	private HttpURLConnection open(String cgi) throws IOException {
		String url = "http://" + host + ":" + port + "/" + cgi + (cgi.contains("?") ? "&" : "?")
				+ "user=" + URLEncoder.encode(String.valueOf(user), "UTF-8") + "&pwd=" + URLEncoder.encode(String.valueOf(pwd), "UTF-8");
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(5000);
		return c;
	}

	private static byte[] read(HttpURLConnection c) throws IOException {
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}

	private void post(String name, Object... keysAndValues) {
		postFrom(this, name, keysAndValues);
	}

	/**
	 * Notifications are delivered on the main thread, one at a time; an observer's failure is
	 * logged, so that it stops neither the others nor the SDK.
	 */
	private static void postFrom(final Object object, final String name, Object... keysAndValues) {
		final NSDictionary info = new NSDictionary();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			info.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				try {
					NSNotificationCenter.defaultCenter().postNotification(name, object, info);
				} catch (RuntimeException e) {
					Log.e("IpCamera", name + ": " + e);
				}
			}
		});
	}

	/**
	 * Searches the LAN for ms milliseconds: "camera.found" for each answer, then
	 * "IPCamera_Search_Ended_Notification" with error "OK", or the failure.
	 */
	public static CAMERA_ERROR search(final int ms) {
		final DatagramSocket socket;
		try {
			socket = new DatagramSocket();
		} catch (IOException e) {
			return CAMERA_ERROR.SOCKET_ERROR;
		}
		new Thread() {
			public void run() {
				String error = "OK";
				try {
					byte[] probe = "SEARCH".getBytes("UTF-8");
					socket.send(new DatagramPacket(probe, probe.length, InetAddress.getByName(System.getProperty("ipca.search.host", "127.0.0.1")),
							Integer.getInteger("ipca.search.port", 10000)));
					long end = System.currentTimeMillis() + ms;
					byte[] buffer = new byte[256];
					for (long left = ms; left > 0; left = end - System.currentTimeMillis()) {
						socket.setSoTimeout((int) left);
						DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
						socket.receive(answer);
						String[] f = new String(buffer, 0, answer.getLength(), "UTF-8").split(" ");
						postFrom(null, "camera.found", "camera_id", f[0], "cur_ip", f[1], "port", f[2]);
					}
				} catch (SocketTimeoutException e) {
				} catch (IOException e) {
					error = e.toString();
				} finally {
					socket.close();
				}
				postFrom(null, "IPCamera_Search_Ended_Notification", "error", error);
			}
		}.start();
		return CAMERA_ERROR.OK;
	}
}
