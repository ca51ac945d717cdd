// Stand-in for the obfuscated name of httpmime's StringBody (org.apache.httpcomponents:httpmime);
// hands on to the real library class.
package a.a.b.a.a.a;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.content.StringBody;

@SuppressWarnings("deprecation")
public class e extends StringBody {
	public e(String text, Charset charset) throws UnsupportedEncodingException {
		super(text, charset);
	}
}
