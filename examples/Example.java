import com.pingan.iobs.sdk.common.Config;
import com.pingan.iobs.sdk.model.Response;
import com.pingan.iobs.sdk.service.IobsService;

import java.io.File;
import java.io.InputStream;

/**
 * Uploads a file, downloads it with a signed URL and deletes it:
 * java -cp ... examples/Example.java <host> <accessKey> <secretKey> <bucket> <key> <file>
 */
public class Example {
	public static void main(String[] args) throws Exception {
		Config.HOST = args[0];
		Config.ACCESS_KEY = args[1];
		Config.SECRET_KEY = args[2];
		String bucket = args[3];
		String key = args[4];
		IobsService service = new IobsService();

		Response upload = service.upload(bucket, key, new File(args[5]));
		System.out.println("upload: " + upload.code() + " " + (upload.isOK() ? upload.message() : upload.error()));

		Response download = service.downloadPrivateRs(bucket, key);
		long bytes = 0;
		if (download.isOK()) {
			InputStream in = download.downloadFileStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1; ) {
				bytes += n;
			}
			in.close();
		}
		System.out.println("download: " + download.code() + ", " + bytes + " bytes");

		Response delete = service.delete(bucket, key);
		System.out.println("delete: " + delete.code());
	}
}
