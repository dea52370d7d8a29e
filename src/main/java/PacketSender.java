/*
 * Runs one background thread that bundles queued outgoing packets into HTTP POST requests. enqueue
 * appends to pendingPackets and wakes the thread. run builds a batch from the session string, a
 * count byte and length-prefixed packets. sendRequest posts the batch, either directly or through
 * a proxy, then splits the reply into packets for MessageDispatcher. The instance's monitor guards
 * the queue for batching and waiting, and busy reports whether a drain is in progress.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class PacketSender implements Runnable {

	private static Vector pendingPackets = new Vector();
	private static Vector receivedPackets = new Vector();
	public static boolean busy = false;
	private String host = new String();
	private String address = new String();
	/**
	 * Created when the class loads, and the constructor starts the sender thread right away.
	 */
	private static final PacketSender instance = new PacketSender();

	private PacketSender() {
		new Thread(this).start();
	}

	public static PacketSender getInstance() {
		return instance;
	}

	public void run() {
		// restart the send loop after any failure
		while (true) {
			try {
				while (true) {
					busy = true;
					while (pendingPackets.size() > 0) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(baos);
						dos.writeUTF(ServerConfig.sessionParam);
						int n;
						// The count is taken under the lock, so packets enqueued later sit past
						// index n and go out in the next batch.
						synchronized (this) {
							n = pendingPackets.size();
							dos.writeByte(n);
							for (int i = 0; i < n; i++) {
								final byte[] packet = (byte[]) pendingPackets
										.elementAt(i);
								dos.write(VarintCodec.encodeInt(packet.length));
								dos.write(packet, 0, packet.length);
							}
						}
						// The batch leaves the queue only once it was delivered, so a failed
						// request goes out again on the next pass.
						if (sendRequest(baos.toByteArray())) {
							synchronized (this) {
								for (int i = 0; i < n; i++) {
									// Only enqueue appends and only at the end, so removing n from
									// the front drops exactly the packets that were sent.
									pendingPackets.removeElementAt(0);
								}
							}
						}
						try {
							baos.close();
							baos = null;
							dos.close();
							dos = null;
							// Batches are spaced at least 2000 ms apart, failed ones included, so
							// a failing server is retried every two seconds.
							Thread.sleep(2000L);
						} catch (InterruptedException e) {
						}
					}
					busy = false;
					synchronized (this) {
						// Checking again under the lock keeps the thread from sleeping when a
						// packet arrived after the drain loop ended.
						if (pendingPackets.size() == 0) {
							wait();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void enqueue(byte[] data) {
		if (data != null && data.length > 0) {
			pendingPackets.addElement(data);
			// Only the move from empty to one needs a wake-up, since the thread waits only when
			// the queue is empty.
			if (pendingPackets.size() == 1) {
				synchronized (this) {
					notify();
				}
			}
		}
	}

	public static boolean isBusy() {
		return busy;
	}

	/**
	 * Returns true only for an HTTP 200 reply whose packet count is at most 10; any thrown
	 * exception returns false, so the batch is resent.
	 */
	private boolean sendRequest(final byte[] data) {
		boolean responseOk = true;
		HttpConnection httpConnection = null;
		DataOutputStream dataOut = null;
		DataInputStream dataInput = null;
		try {
			if (ServerConfig.useProxy) {
				httpConnection = (HttpConnection) Connector.open(
						ServerConfig.navigatorUrl,
						Connector.READ_WRITE, true);
				httpConnection.setRequestProperty("X-Online-Host",
						ServerConfig.serverAddress);
			} else
				httpConnection = (HttpConnection) Connector.open(
						"http://" + ServerConfig.serverAddress
								+ ServerConfig.navigatorPath,
						Connector.READ_WRITE, true);
			httpConnection.setRequestMethod(HttpConnection.POST);
			httpConnection.setRequestProperty("Content-Length", Integer
					.toString(data.length));
			dataOut = httpConnection.openDataOutputStream();
			dataOut.write(data);
			dataOut.close();
			dataInput = httpConnection.openDataInputStream();
			if (httpConnection.getResponseCode() != 200) {
				responseOk = false;
			} else {
				// getLength returns -1 when the length is unknown, and then the body is read byte
				// by byte until the stream ends.
				int length = (int) httpConnection.getLength();

				int nextByte;
				byte[] dataArray;
				if (length != -1) {
					dataArray = new byte[length];
					dataInput.readFully(dataArray);
				} else {
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					while ((nextByte = dataInput.read()) != -1) {
						output.write(nextByte);
					}
					dataArray = output.toByteArray();
					length = dataArray.length;
					output.close();
					output = null;
				}
				dataInput.close();
				dataInput = new DataInputStream(new ByteArrayInputStream(
						dataArray));
				try {
					// Body layout: a count byte, then for each packet a varint length and that
					// many bytes; only lengths from 1 to 19999 are read and dispatched.
					int packetCount = dataInput.readByte();
					if (packetCount <= 10) {
						for (int i = 0; i < packetCount; i++) {
							int packetLength = VarintCodec.readIntFromStream(dataInput);
							if (packetLength > 0 && packetLength < 20000) {
								byte[] packetData = new byte[packetLength];
								dataInput.readFully(packetData, 0, packetLength);
								// Each packet is queued and taken straight back off the front, so
								// replies reach MessageDispatcher in order on this sender thread.
								receivedPackets.addElement(packetData);
								final byte[] packet = (byte[]) receivedPackets
										.elementAt(0);
								receivedPackets.removeElementAt(0);
								MessageDispatcher.dispatch(packet);
							}
						}
					} else {
						responseOk = false;
					}
				} catch (IOException e) {
				}
			}
		} catch (Exception e) {
			responseOk = false;
			e.printStackTrace();
		} finally {
            if (dataInput != null) {
                try {
                    dataInput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (dataOut != null) {
                try {
                    dataOut.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (httpConnection != null) {
                try {
                    httpConnection.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return responseOk;
	}

	/**
	 * Dispatches the oldest queued reply, if there is one, on the caller's thread.
	 */
	public void processNextReceived() {
		if (receivedPackets.size() > 0) {
			final byte[] packet = (byte[]) receivedPackets.elementAt(0);
			receivedPackets.removeElementAt(0);
			MessageDispatcher.dispatch(packet);
		}
	}
}
