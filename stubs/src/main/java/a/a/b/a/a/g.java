// Stand-in for the obfuscated name of httpmime's MultipartEntity (org.apache.httpcomponents:httpmime);
// hands on to the real library class.
package a.a.b.a.a;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;

@SuppressWarnings("deprecation")
public class g extends MultipartEntity {
	public void a(String name, ContentBody body) {
		addPart(name, body);
	}
}
