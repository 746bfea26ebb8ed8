/*
 * Declares sendXml for raw text plus a set of receive and send methods. Each of these takes one
 * server object such as Message, Ban or Mute, except sendFlushUser, which takes none. Connection
 * implements every method, but there only sendXml does anything: it writes the text as UTF-8 to
 * the socket. All the others are empty.
 */
package com.quarivik.nl.Core;

import com.quarivik.nl.ServerObjects.Authorization;
import com.quarivik.nl.ServerObjects.Ban;
import com.quarivik.nl.ServerObjects.BanList;
import com.quarivik.nl.ServerObjects.ChatError;
import com.quarivik.nl.ServerObjects.FlushUser;
import com.quarivik.nl.ServerObjects.Kick;
import com.quarivik.nl.ServerObjects.Message;
import com.quarivik.nl.ServerObjects.Mute;
import com.quarivik.nl.ServerObjects.NewUser;
import com.quarivik.nl.ServerObjects.OperatorMessage;
import com.quarivik.nl.ServerObjects.Request;
import com.quarivik.nl.ServerObjects.ServerMessage;
import com.quarivik.nl.ServerObjects.Status;
import com.quarivik.nl.ServerObjects.UserConvert;
import com.quarivik.nl.ServerObjects.UserList;

/**
 * Every method here is implicitly public and abstract, so implementers must declare them public.
 */
public interface IParserListener {
	//called when data is received
	void sendXml(String xml);
	
        void receiveMessage(Message message);
	void receiveServerMessage(ServerMessage serverMessage);
	void receiveFlushUser(FlushUser flushUser);
	void receiveNewUser(NewUser newUser);
	void receiveError(ChatError error);
	void receiveUserList(UserList userList);
	void receiveOperatorMessage(OperatorMessage om);
	void receiveStatus(Status theStatus);
        void receiveBanList(BanList bl);
        void receiveMute(Mute m);
	void sendAuthorization(Authorization auth);
	void sendMessage(Message message);
	void sendRequest(Request request);
	void sendFlushUser();
	void sendKick(Kick kick); 
	void sendBan(Ban ban);
	void sendServerMessage(ServerMessage sm);
	void sendStatus(Status theStatus);
	void sendOperatorMessage(OperatorMessage om);
	void sendUserConvert(UserConvert uc);
	void sendMute(Mute m);
   
}
