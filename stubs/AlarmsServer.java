/*
 * Stand-in of the controller's web server (a device that is not rebuilt here), started as
 * java stubs/AlarmsServer.java PORT ALARMS_FILE from the project's root, on loopback.
 * GET /cgi-bin/alarms.cgi?<checksum> reads the alarm file anew, answers the line CRC <n> (the
 * CRC32 of its bytes) and, when <n> differs from the query, the file's lines, each ended with
 * CRLF, their bytes as in the file. Any other path serves that file from src/main/web, else from
 * target, else 404.
 */
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.CRC32;

public class AlarmsServer {

	public static void main(String[] args) throws Exception {
		Path alarmsFile = Paths.get(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			byte[] body = null;
			if (path.equals("/cgi-bin/alarms.cgi")){
				byte[] file = Files.readAllBytes(alarmsFile);
				CRC32 crc = new CRC32();
				crc.update(file);
				String sCRC = String.valueOf(crc.getValue());
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				out.writeBytes(("CRC " + sCRC + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
				if (!sCRC.equals(ex.getRequestURI().getRawQuery())){
					// ISO-8859-1 keeps each byte as one char, so the lines go out as in the file
					new String(file, StandardCharsets.ISO_8859_1).lines()
						.forEach(s -> out.writeBytes((s + "\r\n").getBytes(StandardCharsets.ISO_8859_1)));
				}
				body = out.toByteArray();
			}
			else {
				for (String dir : new String[] {"src/main/web", "target"}){
					Path file = Paths.get(dir, path);
					if (body == null && Files.isRegularFile(file))
						body = Files.readAllBytes(file);
				}
			}
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		System.out.println("Controller stand-in on http://localhost:" + args[0] + "/ serving " + alarmsFile);
	}
}
