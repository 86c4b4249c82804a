/*
 * Turns an alarm line, read one byte per char, back into the text its bytes encode: UTF-8 for
 * LANG 3, GB2312 (the code of the ST7920 display controller's Chinese characters) for LANG 4.
 * Plain ASCII comes out unchanged.
 */
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class Languages {

	public String DameStringUnicode(String s){
		return Convierte(s, StandardCharsets.UTF_8);
	}

	public String DameStringUnicodeFromST7920(String s){
		return Convierte(s, Charset.forName("GB2312"));
	}

	// Each char holds one byte (0-255), which ISO-8859-1 gives back unchanged
	private String Convierte(String s, Charset charset){
		return new String(s.getBytes(StandardCharsets.ISO_8859_1), charset);
	}
}
