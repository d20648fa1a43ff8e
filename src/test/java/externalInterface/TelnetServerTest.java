/*
 * Starts the scripting server on a thread, connects over TCP once it accepts, sends one command
 * and reads until the prompt appears.
 */
package externalInterface;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

// A command sent to the scripting interface over TCP gets its reply, ending in the prompt
class TelnetServerTest
{
	@AfterAll
	static void stopServer()
	{
		TelnetServer.shutdownServer(true);
	}

	@Test
	void commandOverTcpGetsAReplyEndingInThePrompt() throws Exception
	{
		new Thread(new TelnetServer(null)).start();

		try (Socket socket = connect())
		{
			// The 10-second read timeout makes a missing reply fail the test instead of blocking
			// it.
			socket.setSoTimeout(10000);
			OutputStream out = socket.getOutputStream();
			out.write("$echo hello\r\n".getBytes(StandardCharsets.UTF_8));
			out.flush();

			InputStream in = socket.getInputStream();
			StringBuilder reply = new StringBuilder();
			int ch;
			// Reads one byte at a time and stops at the first '>' or at end of stream, so nothing
			// after the prompt is waited for.
			while (reply.indexOf(">") == -1 && (ch = in.read()) != -1)
			{
				reply.append((char) ch);
			}
			assertEquals("[hello]\r\n>", reply.toString());
		}
	}

	// the server binds on its own thread
	private static Socket connect() throws Exception
	{
		for (int i = 0; ; i++)
		{
			try
			{
				return new Socket("localhost", 9822);
			}
			catch (IOException e)
			{
				// Gives up after 601 attempts 100ms apart, about a minute, and rethrows the last
				// connection error.
				if (i == 600)
				{
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}
}
