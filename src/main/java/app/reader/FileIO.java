/*
 * Reads files through FileConnection: an existence check, reads from a byte position and
 * whole-file reads. Each call opens its own connection and closes it in finally through close,
 * which ignores null and close errors.
 */
package app.reader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * File access through the JSR-75 FileConnection.
 */
final class FileIO {

    private FileIO() {
    }

    static boolean exists(String url) {
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(url, Connector.READ);
            return fc.exists();
        } catch (Exception e) {
            return false;
        } finally {
            close(fc);
        }
    }

    /**
     * reads len bytes of the file from filePos into buf at off
     * @return bytes read, -1 on error
     */
    static int read(String url, byte[] buf, int filePos, int off, int len) {
        // A fresh connection is opened for each call, and the filePos bytes are skipped again, so
        // each read costs more the further it starts. It returns fewer than len bytes near the end
        // of the file, and -1 on any exception.
        FileConnection fc = null;
        InputStream in = null;
        try {
            fc = (FileConnection) Connector.open(url, Connector.READ);
            in = fc.openInputStream();
            skipFully(in, filePos);
            return readFully(in, buf, off, len);
        } catch (Exception e) {
            return -1;
        } finally {
            close(in);
            close(fc);
        }
    }

    /** the whole file, up to max bytes */
    static byte[] readFile(String url, int max) throws IOException {
        FileConnection fc = (FileConnection) Connector.open(url, Connector.READ);
        InputStream in = null;
        try {
            long size = fc.fileSize();
            // The size is capped at max before the int cast, so a large file is cut to its first
            // max bytes.
            byte[] data = new byte[(int) Math.min(size, max)];
            in = fc.openInputStream();
            readFully(in, data, 0, data.length);
            return data;
        } finally {
            close(in);
            close(fc);
        }
    }

    private static void skipFully(InputStream in, long n) throws IOException {
        while (n > 0) {
            long skipped = in.skip(n);
            // skip may return 0 without reaching the end. Reading one byte tells the end of the
            // stream, where skipping stops early, apart from progress.
            if (skipped <= 0) {
                if (in.read() < 0) {
                    return;
                }
                skipped = 1;
            }
            n -= skipped;
        }
    }

    /** reads until len bytes or the end of the stream */
    static int readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
        int total = 0;
        while (total < len) {
            // read may return fewer bytes than asked, so the loop continues until len bytes are
            // read or the stream ends. A short total means the end was reached.
            int n = in.read(buf, off + total, len - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        return total;
    }

    /** the rest of the stream; closes it */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[1024];
            int n;
            // The stream is closed in finally even when a read throws.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    static void close(Object o) {
        try {
            // A null argument matches no instanceof and is ignored, and an IOException from close
            // is swallowed.
            if (o instanceof InputStream) {
                ((InputStream) o).close();
            } else if (o instanceof javax.microedition.io.Connection) {
                ((javax.microedition.io.Connection) o).close();
            } else if (o instanceof java.io.OutputStream) {
                ((java.io.OutputStream) o).close();
            }
        } catch (IOException e) {
        }
    }
}
