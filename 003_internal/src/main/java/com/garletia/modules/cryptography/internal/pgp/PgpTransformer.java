/*
 * Converts a binary stream into a PGP ASCII-armored stream. A scheduler task reads the source and
 * writes it through an armored encoder into a pipe, and the caller reads the other end of that
 * pipe. The returned stream is handed back as soon as the task is submitted. Errors raised while
 * copying are passed to the pipe's fail method instead of being thrown to the caller.
 */
package com.garletia.modules.cryptography.internal.pgp;

import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import com.garletia.modules.cryptography.internal.WrappedErrorPipedInputStream;
import com.garletia.modules.cryptography.internal.errors.CryptoErrors;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedOutputStream;

import org.bouncycastle.shaded.bcpg.ArmoredOutputStream;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.core.api.util.IOUtils;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * Helper class to transform binary data to armored data.
 */
public class PgpTransformer
{

    /**
     * Size of each chunk read from the source, 64 KiB.
     */
    private static final int BUFFER_SIZE = 65536;

    public static InputStream binaryToArmored(InputStream content, Scheduler scheduler) {
        try
        {
            WrappedErrorPipedInputStream input = new WrappedErrorPipedInputStream();
            // The pipe is connected before the task is submitted, so the writer can start at once.
            PipedOutputStream outputStream = new PipedOutputStream(input);
            OutputStream out = new ArmoredOutputStream(outputStream);

            try
            {
                // The copy runs on a separate thread because a piped writer blocks when the pipe's
                // buffer is full, and reading and writing on one thread could deadlock.
                scheduler.submit(() -> {
                    try
                    {
                        byte[] buf = new byte[BUFFER_SIZE];
                        int len;

                        // read returns -1 at end of input, which ends the loop. A zero-length read
                        // writes nothing.
                        while ((len = content.read(buf)) >= 0)
                        {
                            out.write(buf, 0, len);
                        }
                    }
                    catch (Exception e) {
                        input.fail(new ModuleException(
                                createStaticMessage("Could not transform binary to armored"), CryptoErrors.TRANSFORMATION, e));
                    }
                    finally
                    {
                        // The armored stream is closed first so it writes its closing lines before
                        // the pipe itself is closed. Closing the pipe marks end of stream for the
                        // reader.
                        IOUtils.closeQuietly(out);
                        IOUtils.closeQuietly(outputStream);
                    }
                });

                return input;

            }
            catch (Exception e)
            {
                // Raised when the scheduler does not accept the task.
                throw new ModuleException(createStaticMessage("Could not transform binary to armored"), CryptoErrors.TRANSFORMATION, e);
            }
        }
        catch (IOException e)
        {
            // Raised when the pipe cannot be connected.
            throw new ModuleException(createStaticMessage("Could not transform binary to armored"), CryptoErrors.TRANSFORMATION, e);

        }
    }
}
