package app.localdb;

import app.comm.status.ServerStatus;

/**
 * ReplyStatus is a status returned when receiving a data load from the server.
 * Each value maps to a server status.
 */
public enum ReplyStatus {
	BytesRead(ServerStatus.OK),
	NoConnection(ServerStatus.CannotConnect),
	ReadError(ServerStatus.SocketError),
	WriteError(ServerStatus.SocketError),
	DataError(ServerStatus.ClientProcessError),
	TimeOut(ServerStatus.CommTimeOut),
	OutOfMemory(ServerStatus.OutOfMemory),
	UnknownRequest(ServerStatus.UnrecognizedMessage),
	ResponseErrorRead(ServerStatus.ErrorReply),
	NonBinaryReply(ServerStatus.ClientProcessError),
    UserCancelled(ServerStatus.CannotConnect);
	
	private final ServerStatus status;
	ReplyStatus (ServerStatus status) {
		this.status = status;
	}
	public ServerStatus getStatus() {return status;}
}
