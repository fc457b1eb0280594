/*
 * A GZIPOutputStream whose compression level comes from the sender's settings.
 */
package jp.co.weltalin.android.yssens;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 設定の圧縮レベルでgzip圧縮するストリーム
 */
class CompressingStream extends GZIPOutputStream {
	CompressingStream(LogSender sender, OutputStream out) throws IOException {
		super(out);
		// def is the inherited Deflater, so the level applies to all data written after
		// construction.
		def.setLevel(sender.settings.getCompressionLevel());
	}
}
