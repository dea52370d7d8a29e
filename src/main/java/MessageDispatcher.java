/*
 * Routes each incoming message to a handler chosen by its leading two-byte code, which then reads
 * the rest of the stream. It also passes outgoing bytes to the shared sender queue. Every dispatch
 * stamps the heartbeat time and clears the canvas waiting flag, even when reading fails.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class MessageDispatcher {

	public static int dispatchCount = 0;

	private static PacketSender sender = PacketSender.getInstance();

	public static String initialState = "start";


	public static final void dispatch( byte[] buf ) {
		dispatchCount++;
		GameCanvas.lastHeartbeat = System.currentTimeMillis();

		DataInputStream dis = new DataInputStream( new ByteArrayInputStream(buf) );

		try {
            switch( dis.readShort() ) {

		case 1:
			LoginForm.handleLoginResponse( dis );
			break;

		case 3:
			GameCanvas.readHostList( dis );
			break;

		case 103:
			GameCanvas.readUnitRecord( dis );
			break;

		case 110:
			NameInputForm.handleNameCheck( dis );
			break;

		case 111:
			GameCanvas.readNewUnitRecord( dis );
			break;

		case 112:
			GameCanvas.readRemoveUnitRecord( dis );
			break;

		case 125:
			LoginForm.handleIdResponse( dis );
			break;

            // Unknown codes land here, and their payload is left unread.
            default:
            }
            dis.close();
        } catch( IOException ioe ) {
			ioe.printStackTrace();
	    }

		GameCanvas.waiting = false;
	}

	public static final void forward( byte[] buf ) {
		sender.enqueue( buf );
	}

}
