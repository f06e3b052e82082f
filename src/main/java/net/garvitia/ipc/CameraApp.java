/*
 * Application object that lives for the whole process, so every screen reaches the same two camera
 * lists by casting getApplicationContext(). onCreate fills camera_list once from the XML file in
 * the private files directory. AddCamera changes only memory, and SaveConfig must be called
 * afterwards to rewrite the whole file from camera_list. SaveConfig never writes camera_temp_list.
 */
package net.garvitia.ipc;

import android.app.Application;
import android.util.Log;
import android.util.Xml;

import com.garvitia.ipca.IpCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xmlpull.v1.XmlSerializer;

/**
 * Holds the saved cameras (camera_list, kept in the config file) and the ones being added
 * (camera_temp_list).
 */
public class CameraApp extends Application {
	static final String CONFIG_FILE = "config.xml";
	public List<IpCamera> camera_list = new ArrayList<IpCamera>();
	public List<IpCamera> camera_temp_list = new ArrayList<IpCamera>();

	@Override
	public void onCreate() {
		super.onCreate();
		File config = new File(getFilesDir(), CONFIG_FILE);
		if (config.exists()) {
			try {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setNamespaceAware(true);
				ConfigContentHandler handler = new ConfigContentHandler();
				// If parsing fails the addAll below is skipped, so camera_list stays empty rather
				// than holding part of the file.
				factory.newSAXParser().parse(config, handler);
				camera_list.addAll(handler.getCamera_list());
			} catch (Exception e) {
				Log.e("CameraApp", "config not read: " + e);
			}
		}
	}

	/**
	 * contains relies on IpCamera's equals, so a camera equal to one already saved is ignored
	 * rather than listed twice.
	 */
	public void AddCamera(IpCamera camera) {
		if (!camera_list.contains(camera)) {
			camera_list.add(camera);
		}
	}

	public void DeleteTempCamera(IpCamera camera) {
		camera_temp_list.remove(camera);
	}

	/** Writes every saved camera with the attributes that ConfigContentHandler reads. */
	public void SaveConfig() {
		// MODE_PRIVATE replaces the old file, so the file always mirrors camera_list as a whole;
		// try-with-resources closes the stream even when writing fails.
		try (FileOutputStream out = openFileOutput(CONFIG_FILE, MODE_PRIVATE)) {
			XmlSerializer xml = Xml.newSerializer();
			xml.setOutput(out, "UTF-8");
			xml.startDocument("UTF-8", true);
			xml.startTag(null, "cameras");
			for (IpCamera camera : camera_list) {
				xml.startTag(null, "camera");
				String[] values = { camera.getIdentity(), camera.getName(), camera.getHost(), camera.getPort(), camera.getUser(),
						camera.getPwd(), camera.getAudio_buffer_time(), String.valueOf(camera.host_type) };
				// names[i] labels values[i], so both arrays must keep the same order; index 5, for
				// example, writes getPwd() as the password attribute.
				String[] names = { "id", "name", "host", "port", "user", "password", "audio_play_time", "host_type" };
				for (int i = 0; i < names.length; i++) {
					// A null getter result is written as an empty string, so every camera element
					// carries all eight attributes.
					xml.attribute(null, names[i], values[i] == null ? "" : values[i]);
				}
				xml.endTag(null, "camera");
			}
			xml.endTag(null, "cameras");
			xml.endDocument();
		} catch (IOException e) {
			Log.e("CameraApp", "config not written: " + e);
		}
	}
}
