/*
 * Logs a failure to open a PDF and, when pdf.problemreports.keepcopyoffile is true and the
 * configured directory exists, saves a copy of the PDF and a text report next to it. Errors while
 * writing the report are logged and never thrown to the caller.
 */
package de.is2.sign.engine.bipro;

import de.is2.sign.service.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class PDFProblemReporter
{
  /**
   * A null, missing or non-directory path means no files are written.
   */
  @Value("${pdf.problemreports.path}")
  private File problemreportdir;

  @Value("${pdf.problemreports.keepcopyoffile}")
  private boolean keepcopyofproblematicfiles;

  /**
   * A helper to wrap pdf issues to file directory. If configured a set of files and stacktraces is written to a
   * directory to allow debugging afterwards.
   */
  public void reportPDFProblem(final InputStream in, final Exception exp, final String filename, final String transaktionsnummer,
      final String message)
  {
    // Logged at info level whether or not copies are kept.
    Log.jlog.info("Error opening PDF file. " + message + " (file:'" + filename + "',tan:" + transaktionsnummer + "):", exp);
    if (keepcopyofproblematicfiles)
    {
      if (null != problemreportdir)
      {
        if (problemreportdir.exists() && problemreportdir.isDirectory())
        {
          // write a copy of the file and a text report next to it
          try
          {
            // createTempFile gives each report a unique name, and the report swaps the first
            // ".pdf" for ".txt". For example, problem_123_file.pdf gets problem_123_file.txt.
            final File tempfilepdf = File.createTempFile("problem_", "_file.pdf", problemreportdir);
            final File tempfilereport = new File(tempfilepdf.getAbsolutePath().replaceFirst("\\.pdf", ".txt"));
            final FileOutputStream output = new FileOutputStream(tempfilepdf);
            try
            {
              // Copies from the stream's current position to its end; the stream itself is not
              // closed here.
              IOUtils.copy(in, output);
              final PrintWriter writer = new PrintWriter(tempfilereport);
              writer.println("tan:" + transaktionsnummer);
              writer.println("filename:" + filename);
              writer.println("message:" + message);
              writer.println("exception class:" + exp.getClass().getName());
              writer.println("stacktrace:");
              exp.printStackTrace(writer);
              writer.close();
            }
            finally
            {
              // The PDF output is closed even when copying or writing the report fails.
              output.close();
            }
          }
          catch (final IOException inner)
          {
            Log.jlog.error("Cannot create PDF Problem report in " + problemreportdir.getAbsolutePath(), inner);
          }
        }
        else
        {
          Log.jlog.error(
              "Cannot create PDF Problem report beacuse path does not exists or is not a directory: " + problemreportdir.getAbsolutePath());
        }
      }
    }
  }
}
