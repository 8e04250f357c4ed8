package app.trim;

import app.ui.MultiTarget;
import firestore.query.ValueCallback;

import java.io.File;

public final class VideoTrimTask implements Runnable {
   public final String inputPath;
   public final String outputPath;
   public final double start;
   public final double end;
   public final double quality;
   public final ValueCallback callback;

   public VideoTrimTask(MultiTarget owner, String inputPath, String outputPath, double start, double end, double quality, ValueCallback callback) {
      this.inputPath = inputPath;
      this.outputPath = outputPath;
      this.start = start;
      this.end = end;
      this.quality = quality;
      this.callback = callback;
   }

   // Runs the trim command and reports the output path, or null when trimming failed.
   @Override
   public final void run() {
      String outputPath = this.outputPath;
      try {
         // A missing input skips the process entirely and reports null.
         if (new File(inputPath).exists()) {
            File outputFile = new File(outputPath);
            // getParentFile is null for a bare file name; then no directories are created.
            File parentFile = outputFile.getParentFile();
            if (parentFile != null) {
               parentFile.mkdirs();
            }
            String[] command = MultiTarget.buildTrimCommand(inputPath, outputPath, start, end, quality);
            // The process's output, its errors merged in, is read to the end, so that a full pipe
            // cannot stop it; waitFor then blocks this thread until the process exits. A nonzero
            // exit code and an absent output file both count as failure.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            while (process.getInputStream().read(new byte[8192]) != -1) {
            }
            if (process.waitFor() != 0 || !outputFile.exists()) {
               outputPath = null;
            }
         } else {
            outputPath = null;
         }
      } catch (Exception e) {
         outputPath = null;
      }
      try {
         // If the callback throws, it is called a second time with null; an exception from that
         // call leaves run.
         callback.invoke(outputPath);
      } catch (Exception e) {
         callback.invoke(null);
      }
   }
}
