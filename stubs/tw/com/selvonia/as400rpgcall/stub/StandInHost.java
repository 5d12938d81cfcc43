/*
 * Binds a sign-on listener and a command listener on loopback. Each is served by a daemon accept
 * thread that starts one daemon thread per connection and records the socket so close can end it.
 * serve reads length-prefixed requests, answers by the request id at byte 18, and writes each
 * reply behind a 20-byte header that copies parts of the request header. callProgram splits the
 * parameters, expands the run-length-encoded ones, runs the program registered under LIBRARY/NAME,
 * and returns the outputs or the Failure message. Programs may be registered at any time, since
 * the map is concurrent.
 */
package tw.com.selvonia.as400rpgcall.stub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for an IBM i host, for tests and the example only: not an IBM i host. It serves the
 * sign-on server and the remote command server on 127.0.0.1, in the wire protocol that JTOpen's
 * own client speaks, as far as ProgramCall and ProgramCallDocument use them. It accepts any user
 * and password, and runs the programs its creator registers in place of host programs, besides
 * QSYS/QUSRJOBI (formats JOBI0150 and JOBI0400) for the connection's own server job.
 */
public class StandInHost implements Closeable {

	/**
	 * A program that the stand-in runs when a client calls it by library and name.
	 */
	public interface HostProgram {

		/**
		 * @param parameters every parameter's bytes, the input padded with zeros to the parameter's
		 * maximum length; the program writes its outputs into them
		 * @throws Failure to end the call as failed, with a message
		 */
		void run(byte[][] parameters) throws Failure;
	}

	/**
	 * Ends a call as failed: the client gets the message id and text.
	 */
	public static class Failure extends Exception {

		private static final long serialVersionUID = 1L;

		private final String messageId;

		public Failure(String messageId, String text) {
			super(text);
			this.messageId = messageId;
		}
	}

	private static final Charset EBCDIC = Charset.forName("IBM037");
	private static final int CCSID = 37;

	private final ServerSocket signonServer;
	private final ServerSocket commandServer;
	private final Map<String, HostProgram> programs = new ConcurrentHashMap<String, HostProgram>();
	private final List<Socket> sockets = new ArrayList<Socket>();
	private final AtomicInteger jobNumber = new AtomicInteger(654321);

	/**
	 * Starts listening; a port of 0 picks a free one.
	 */
	public StandInHost(int signonPort, int commandPort) throws IOException {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		signonServer = new ServerSocket(signonPort, 50, loopback);
		commandServer = new ServerSocket(commandPort, 50, loopback);
		accept(signonServer);
		accept(commandServer);
	}

	public int getSignonPort() {
		return signonServer.getLocalPort();
	}

	public int getCommandPort() {
		return commandServer.getLocalPort();
	}

	public void register(String library, String name, HostProgram program) {
		programs.put(library + "/" + name, program);
	}

	@Override
	public void close() throws IOException {
		signonServer.close();
		commandServer.close();
		synchronized (sockets) {
			for (Socket socket : sockets) {
				socket.close();
			}
		}
	}

	private void accept(final ServerSocket server) {
		daemon(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						final Socket socket = server.accept();
						synchronized (sockets) {
							sockets.add(socket);
						}
						daemon(new Runnable() {
							@Override
							public void run() {
								serve(socket);
							}
						});
					}
				} catch (IOException e) {
					// closed
				}
			}
		});
	}

	private static void daemon(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Answers one client's requests until it ends the job, closes the socket or the host is closed.
	 * A host program that throws drops the connection, as a crashed server job would.
	 */
	private void serve(Socket accepted) {
		String job = null;
		try (Socket socket = accepted) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			OutputStream out = socket.getOutputStream();
			while (true) {
				byte[] request = new byte[in.readInt()];
				ByteBuffer.wrap(request).putInt(request.length);
				in.readFully(request, 4, request.length - 4);
				int requestId = ByteBuffer.wrap(request).getShort(18) & 0xFFFF;
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				DataOutputStream reply = new DataOutputStream(body);
				switch (requestId) {
				case 0x7003: // exchange attributes (sign-on): VRM V7R5M0, level 2, seed, password level 2
					reply.writeInt(0);
					reply.writeInt(10);
					reply.writeShort(0x1101);
					reply.writeInt(0x00070500);
					reply.writeInt(8);
					reply.writeShort(0x1102);
					reply.writeShort(2);
					reply.writeInt(14);
					reply.writeShort(0x1103);
					reply.writeLong(System.nanoTime());
					reply.writeInt(7);
					reply.writeShort(0x1119);
					reply.writeByte(2);
					break;
				case 0x7004: // sign-on info: server CCSID
					reply.writeInt(0);
					reply.writeInt(10);
					reply.writeShort(0x1114);
					reply.writeInt(CCSID);
					break;
				case 0x7001: // exchange random seeds
					reply.writeInt(0);
					reply.writeLong(System.nanoTime());
					break;
				case 0x7002: // start server job
					job = jobNumber.getAndIncrement() + "/QUSER/QZRCSRVS";
					reply.writeInt(0);
					reply.writeInt(10 + job.length());
					reply.writeShort(0x111F);
					reply.writeInt(CCSID);
					reply.write(ebcdic(job, job.length()));
					break;
				case 0x1001: // exchange attributes (command): CCSID, NLV, version, datastream level 0
					reply.writeShort(0);
					reply.writeInt(CCSID);
					reply.write(ebcdic("2924", 4));
					reply.writeInt(1);
					reply.writeShort(0);
					break;
				case 0x1003:
					callProgram(request, job, reply);
					break;
				default: // 0x7006 and 0x1004 end the job
					return;
				}
				// reply IDs: 0x7001 gives 0xF001, 0x1001 gives 0x8001
				int replyId = requestId < 0x7000 ? requestId + 0x7000 : requestId | 0x8000;
				byte[] data = body.toByteArray();
				ByteBuffer header = ByteBuffer.allocate(20 + data.length);
				header.putInt(20 + data.length).putShort((short) 0).put(request, 6, 2).putInt(0).put(request, 12, 4)
						.putShort((short) 0).putShort((short) replyId).put(data);
				out.write(header.array());
				out.flush();
			}
		} catch (IOException e) {
			// end of stream, or the host was closed
		}
	}

	/**
	 * Runs a 0x1003 call: the called program gets every parameter, and the reply carries each
	 * output and input/output parameter, or the program's failure message.
	 */
	private void callProgram(byte[] request, String job, DataOutputStream reply) throws IOException {
		ByteBuffer buffer = ByteBuffer.wrap(request);
		String name = text(request, 20, 10);
		String library = text(request, 30, 10);
		int[] usages = new int[buffer.getShort(41)];
		byte[][] parameters = new byte[usages.length][];
		for (int i = 0, offset = 43; i < usages.length; i++) {
			int itemLength = buffer.getInt(offset);
			parameters[i] = new byte[buffer.getInt(offset + 6)];
			usages[i] = buffer.getShort(offset + 10);
			if (usages[i] == 21 || usages[i] == 23) {
				expand(request, offset + 12, offset + itemLength, parameters[i]);
			} else {
				System.arraycopy(request, offset + 12, parameters[i], 0, itemLength - 12);
			}
			offset += itemLength;
		}
		String qualifiedName = library + "/" + name;
		HostProgram program = "QSYS/QUSRJOBI".equals(qualifiedName) ? jobInformation(job) : programs.get(qualifiedName);
		try {
			if (program == null) {
				throw new Failure("MCH3401", "Cannot resolve to object " + name + " in library " + library + ".");
			}
			program.run(parameters);
		} catch (Failure failure) {
			byte[] text = failure.getMessage().getBytes(EBCDIC);
			reply.writeShort(0x0501);
			reply.writeShort(1);
			reply.writeInt(41 + text.length);
			reply.writeShort(0x1102);
			reply.write(ebcdic(failure.messageId, 7));
			reply.write(ebcdic("15", 2));
			reply.writeShort(40);
			reply.write(ebcdic("QCPFMSG", 10));
			reply.write(ebcdic("QSYS", 10));
			reply.writeShort(0);
			reply.writeShort(text.length);
			reply.write(text);
			return;
		}
		reply.writeShort(0);
		reply.writeShort(0);
		for (int i = 0; i < usages.length; i++) {
			if (usages[i] % 10 != 1) {
				reply.writeInt(12 + parameters[i].length);
				reply.writeShort(0x1103);
				reply.writeInt(parameters[i].length);
				reply.writeShort(usages[i] % 10);
				reply.write(parameters[i]);
			}
		}
	}

	/**
	 * QSYS/QUSRJOBI for the connection's server job: an active batch job.
	 */
	private static HostProgram jobInformation(final String job) {
		return new HostProgram() {
			@Override
			public void run(byte[][] parameters) throws Failure {
				String format = text(parameters[2], 0, 8);
				if (!format.equals("JOBI0150") && !format.equals("JOBI0400")) {
					throw new Failure("CPF3C21", "Format name " + format + " is not valid.");
				}
				byte[] receiver = parameters[0];
				boolean jobi0400 = format.equals("JOBI0400");
				Arrays.fill(receiver, 0, jobi0400 ? receiver.length : 62, (byte) 0x40);
				String[] parts = job.split("/");
				ByteBuffer.wrap(receiver).putInt(receiver.length).putInt(receiver.length)
						.put(ebcdic(parts[2], 10)).put(ebcdic(parts[1], 10)).put(ebcdic(parts[0], 6))
						.put(new byte[16]).put(ebcdic("*ACTIVE", 10)).put(ebcdic("B", 2));
				if (jobi0400) {
					// CCSIDs and binary fields; completion status at 347 stays blank: not completed
					ByteBuffer.wrap(receiver).putInt(300, CCSID).putLong(304, 0).putInt(368, 0).putInt(372, CCSID)
							.putLong(500, 0).putInt(532, 0);
				}
			}
		};
	}

	/**
	 * Undoes the client's RLE: 1B 1B is one 1B, 1B a b hi lo is the pair a b repeated hi*256+lo
	 * times, and any other byte stands for itself.
	 */
	private static void expand(byte[] data, int from, int to, byte[] target) {
		int out = 0;
		for (int i = from; i < to;) {
			if (data[i] != 0x1B) {
				target[out++] = data[i++];
			} else if (data[i + 1] == 0x1B) {
				target[out++] = 0x1B;
				i += 2;
			} else {
				int repeat = ((data[i + 3] & 0xFF) << 8) | (data[i + 4] & 0xFF);
				for (int r = 0; r < repeat; r++) {
					target[out++] = data[i + 1];
					target[out++] = data[i + 2];
				}
				i += 5;
			}
		}
	}

	private static byte[] ebcdic(String text, int length) {
		StringBuilder padded = new StringBuilder(text);
		while (padded.length() < length) {
			padded.append(' ');
		}
		return padded.toString().getBytes(EBCDIC);
	}

	private static String text(byte[] data, int offset, int length) {
		return new String(data, offset, length, EBCDIC).trim();
	}

}
