/*
 * Part of the host stand-in (see README): runs Debian's ffmpeg and ffprobe for the stand-ins of a
 * device's media extractor and muxer.
 */
package host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class HostTools {

    private HostTools() {
    }

    /** Runs a program with the given arguments and returns what it wrote to its standard output. */
    static byte[] run(String... command) throws IOException {
        List<String> args = new ArrayList<>(Arrays.asList(command));
        args.add(1, "-v");
        args.add(2, "error");
        Process process = new ProcessBuilder(args).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        process.getOutputStream().close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            byte[] buffer = new byte[1 << 16];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        try {
            if (process.waitFor() != 0) {
                throw new IOException(String.join(" ", args) + " failed with " + process.exitValue());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        return out.toByteArray();
    }
}
