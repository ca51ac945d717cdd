// Stand-in for the obfuscated name of httpmime's InputStreamBody (org.apache.httpcomponents:httpmime);
// hands on to the real library class.
package a.a.b.a.a.a;

import java.io.InputStream;

import org.apache.http.entity.mime.content.InputStreamBody;

public class d extends InputStreamBody {
	public d(InputStream in, String filename) {
		super(in, filename);
	}
}
