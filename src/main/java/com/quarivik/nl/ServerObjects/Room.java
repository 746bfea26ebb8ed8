package com.quarivik.nl.ServerObjects;

import com.quarivik.nl.Core.FlashChatServer;
import com.quarivik.nl.Core.User;
import com.quarivik.nl.Database.DBConnection;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Room {
	private String _name;
	private Set _users = new HashSet();
	private boolean _sendUserlist = true;
	private boolean _open = true;
	private boolean _trackUsers = false;
	
	private FlashChatServer _parent;
	private DBConnection _db;
	
	public Room(String theName, FlashChatServer parent) {
		this._name = theName;
		this._parent = parent;
		// The database connection is fetched once, when the room is created.
		this._db = _parent.getDatabaseConnection();
	}
	
	/**
	 * Escapes a value for use inside a single-quoted SQL string literal
	 * 
	 * @param value The value
	 * @return The escaped value
	 */
	private static String escapeSql(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled before quotes are escaped, so the added backslashes are not
		// doubled again. For example, it's becomes it\'s and a\b becomes a\\b.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
	
	/**
	 * Tell the Room if it should update the database 
	 * when a user joins or leaves.
	 * 
	 * @param track
	 */
	public void setTrackUsers(boolean track) {
		this._trackUsers = track;
	}
	
	/**
	 * Adds a user to the room
	 * 
	 * @param user The User
	 */
	public void addUser(User user) {
		
		// Iterates over a copy, so a listener that changes the room's user set does not break the
		// loop.
		Iterator i = (new HashSet(getUsers())).iterator();
		while (i.hasNext()) {														
			User rUser = (User)i.next();
			
			// With the user list disabled, only operators hear of joins.
			if (_sendUserlist || rUser.isOperator()) {				
				rUser.receiveNewUser(new NewUser(user, user.isOperator() ? "operator" : "user"));
			}
		}
		// The user is added after the others are told, so the joining user gets no NewUser about
		// itself. The user list sent next does include it.
		_users.add(user);
		
		// tell the user what room he/she is in
		user.setCurrentRoom(this);		
		user.receiveUserList(getUserList());
		
		// Register this user into the database
		if (this._trackUsers) {
			String operator;
			if (user.isOperator()) {
				operator = "1";
				
			} else {
				operator = "0";
			}			
			
			// isop is 1 or 0 without quotes. user and room are escaped for single-quoted literals,
			// and port is put in as is.
			_db.update("INSERT INTO online SET user='" + escapeSql(user.getKey()) + "', room = '" + escapeSql(this._name) + "', port = '" + this._parent.getPort() + "', isop = " + operator);
		}	
	}
	
	/**
	 * Removes a user from the room
	 * 
	 * @param ruser The User
	 * @param reason The reason for removing this user (eg. disconnected,timeout,banned, etc)
	 */
	public void removeUser(User ruser, String reason) {
		
		// The user is removed before the others are told, so the leaving user gets no FlushUser
		// about itself.
		this._users.remove(ruser);
		
		// Clear, so the rooms dont conflict
		ruser.setCurrentRoom(null);
		
		// Iterates over a copy, and each notice is in its own try. One failing user does not stop
		// the others from being told.
		Iterator i = (new HashSet(_users)).iterator();
		while (i.hasNext()) {
			User user = (User)i.next();
			
			try {
				if (this._sendUserlist || user.isOperator()) {					
					user.receiveFlushUser(new FlushUser(ruser.getKey(), reason));
				}
			} catch (Exception e) {
				// Errors while notifying a user are ignored.
			}

		}
		
		// Delete this user out of the database
		if (this._trackUsers) {
			// Deletes by user, room and port, the same columns addUser writes.
			_db.update("DELETE FROM online WHERE user='" + escapeSql(ruser.getKey()) + "' AND room = '" + escapeSql(this._name) + "' AND port = '" + this._parent.getPort() + "'");
		}
		
	}
	
	/**
	 * Returns the name of the room
	 * 
	 * @return The name
	 */
	public String getName() {
		return _name;
	}
	
	/**
	 * Returns users in the room
	 * 
	 * @return Set With users
	 */
	public Set getUsers() {
		// Returns the live set. Callers that loop while users join or leave should copy it first,
		// as this class does.
		return _users;
	}
	
	/**
	 * Returns user count of the room
	 * 
	 * @return int with amount of users
	 */
	public int getUserCount() {
		return _users.size();
	}
	
	/**
	 * Disables the sending of a userlist
	 */
	public void disableUserlist() {
		this._sendUserlist = false;
	}
	
	/**
	 * Returns true/false depending on the contents of the room
	 * 
	 * @param user The user
	 * @return True/false depending if the user is in the room
	 */
	public boolean containsUser(User user) {
		return _users.contains(user);
	}
	
	/**
	 * Returns the Userlist of this room
	 * 
	 * @return The Userlist
	 */
	public UserList getUserList() {
		UserList userList = new UserList();
		
		Iterator i = (new HashSet(getUsers())).iterator();		
		while (i.hasNext()) {
			User user = (User)i.next();						
										
			String type;
			if (user.isOperator()){
				type = "operator";
			} else {
				type = "user";
			}
			
			userList.addUser(user, type);
		}
		
		return userList;
	}
			
	/**
	 * Checks if the room is open or not
	 * 
	 * @return True if the room is open
	 */
	public boolean isOpen() {
		return _open;
	}
	
	/**
	 * Sets the room to be open
	 */
	public void open() {
		_open = true;
	}
	
	/**
	 * Sets the room to be closed
	 */
	public void close() {
		_open = false;
	}
	
}
