#!/bin/sh
#========================================================================
# olv.sh: a STAND-IN for the OtrosLogViewer launcher script (olv.sh).
# It is not OtrosLogViewer: it only shows the log file it is given, in a
# plain window that follows the file as QPS writes to it.
#
# QPS (Windows > Log viewer, properties/QPSLogviewer) runs it as
#     sh <logviewer dir>/olv.sh <logging dir>/QPS-0.log
# from the logviewer directory, which the preferences or `-logviewer DIR`
# name; point that at this folder (stubs/logviewer).
# The window is a small Swing program below, run with the Java that runs QPS
# (JAVA_HOME, else the first java on the PATH).
#========================================================================

if [ -z "$1" ]; then
	echo "usage: sh olv.sh LOGFILE" >&2
	exit 1
fi

java="java"
if [ -n "$JAVA_HOME" ] && [ -x "$JAVA_HOME/bin/java" ]; then
	java="$JAVA_HOME/bin/java"
fi

src_dir=$(mktemp -d "${TMPDIR:-/tmp}/olv.XXXXXX") || exit 1
trap 'rm -rf "$src_dir"' EXIT
trap 'exit 1' HUP INT TERM
cat > "$src_dir/LogViewerStandIn.java" <<'JAVA'
import java.awt.BorderLayout;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

// Shows one log file and reloads it once a second when it has changed.
public class LogViewerStandIn {
	public static void main(String[] args) {
		File logFile = new File(args[0]);
		SwingUtilities.invokeLater(() -> {
			JTextArea textArea = new JTextArea(40, 120);
			textArea.setEditable(false);
			textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
			JFrame frame = new JFrame("Log viewer - " + logFile.getAbsolutePath());
			frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
			frame.getContentPane().add(new JScrollPane(textArea), BorderLayout.CENTER);
			long[] seen = { -1, -1 };
			Runnable reload = () -> {
				long length = logFile.length();
				long modified = logFile.lastModified();
				if (length == seen[0] && modified == seen[1]) {
					return;
				}
				seen[0] = length;
				seen[1] = modified;
				try {
					textArea.setText(new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8));
				} catch (IOException e) {
					textArea.setText("Cannot read " + logFile.getAbsolutePath() + ": " + e.getMessage());
				}
				textArea.setCaretPosition(textArea.getDocument().getLength());
			};
			reload.run();
			new Timer(1000, e -> reload.run()).start();
			frame.pack();
			frame.setVisible(true);
		});
	}
}
JAVA

"$java" "$src_dir/LogViewerStandIn.java" "$1"
