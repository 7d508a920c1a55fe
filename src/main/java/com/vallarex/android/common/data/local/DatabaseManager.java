/*
 * Owns the per-user SQLite database that caches chat messages. instance() opens a file under the
 * app data directory keyed by the logged-in user id, copying the bundled asset when the open
 * fails. It then rebuilds the messages table when its schema is stale and keeps one shared
 * instance, which is replaced whenever the user changes or the connection has closed. Messages are
 * written through addMessages. Reads return message pages, unread counts, the highest server
 * message id used as the fetch cursor, and one Conversation summary per conversation. CursorReader
 * lets the row constructors read columns by name.
 */
package com.vallarex.android.common.data.local;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.vallarex.android.Preferences;
import com.vallarex.android.common.error.HappyCheckinDatabaseException;
import com.vallarex.android.common.util.CommonHelper;
import com.vallarex.android.common.util.ContextBridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class DatabaseManager {
	
    /**
     * The same name is used as the asset to copy and as the file name on disk.
     */
    static final String DB_NAME = "db.sqlite3.png";
    static final String DB_PATH_FORMAT = "%s/databases/user_%s/%s";
    /**
     * Shared instance, discarded and rebuilt by instance(String).
     */
    private static DatabaseManager _instance;
    SQLiteDatabase db;
    String dbPath;
    Context ctx;
    
    /**
     * Key of the user whose database is open: the user id as a string, compared on every instance
     * call.
     */
    String userName;

    private DatabaseManager(){
    	this.ctx = ContextBridge.getContext();
    }

    
    /**
     * Returns null when no user is logged in; otherwise returns the instance for the current user
     * id.
     */
    public static DatabaseManager instance() throws HappyCheckinDatabaseException{
        if (!Preferences.isLoggedIn()){
        	return null;
        }else{
        	return instance(String.valueOf(Preferences.getUserId()));
        }
    }


    private static DatabaseManager instance(String userName) throws HappyCheckinDatabaseException 
    {
    	
        if (userName == null) {
            return null;
        }else {
            // Drops the cached instance when it belongs to another user or its connection is gone.
            // Close failures are swallowed so that a fresh instance is still built.
            if (_instance != null
                && (_instance.userName == null || !_instance.userName.equals(userName) || _instance.db == null || !_instance.db.isOpen()))
            {
                try{
                    if (_instance != null){
                    	_instance.ctx = null;
                    	if (_instance.db != null){
                    		 _instance.db.close();
                    	}
                       
                    }
                }catch(Exception e){}
                _instance = null;
            }
            if (_instance == null) {
                _instance = new DatabaseManager();
                _instance.userName = userName;
                // A failed open clears _instance before throwing, so the next call starts over.
                if (!_instance.setupDatabase()) {
                    _instance = null;
                    throw new HappyCheckinDatabaseException();
                }
                else{
                	
                	// Runs for every new instance, so the schema check happens on each open.
                	_instance.createMessagesTable();
                }
            }
        }
        return _instance;

    }

    /**
     * Returns true only when a handle was obtained, either directly or after copying the bundled
     * file. It returns false when the second open also throws.
     */
    boolean setupDatabase(){
    	boolean result = false;
    	// For user 42 this gives <app data dir>/databases/user_42/db.sqlite3.png.
    	this.dbPath= String.format(DB_PATH_FORMAT, ctx.getApplicationInfo().dataDir, userName, DB_NAME);
    	try{
	    	// Flags 0 means read-write without create, so a missing file throws and leads to the
	    	// asset copy below.
	    	db = SQLiteDatabase.openDatabase(this.dbPath, null, 0);
	    	if (db != null) {
	            result = true;
	        }
    	}catch(SQLiteException e){
    		// the database file is missing or unreadable: copy the bundled one and retry
    		CommonHelper.copyAssertTo(ctx, DB_NAME, dbPath);
    		result = false;
    		try{
    			db = SQLiteDatabase.openDatabase(this.dbPath, null, 0);
        	}catch(SQLiteException e2){
        		return result;
        	}
    		
    		result = db != null;
    		
    		
    	} 

    	return result;
    }
    
    /**
     * Probes for the newest column, drops the table if the probe fails, then creates the table if
     * it is absent. After a drop, getBiggestMessageId returns 0, so the next fetch starts from
     * since_id 0.
     */
    void createMessagesTable() throws HappyCheckinDatabaseException {

    	try{
	    	// fails when the existing table predates the is_received_from_server column
	    	db.rawQuery("select is_received_from_server from messages;", new String[]{}).close();
    	}catch(SQLException e){
    		e.printStackTrace();
    		try{
    			db.execSQL("drop table if exists messages  ;");
    		}catch(SQLException e1){
    			e.printStackTrace();
    			throw new HappyCheckinDatabaseException();
    		}
    		
    	}
    	// _id is unique, which lets addMessages deduplicate by message id. conversation_id holds
    	// the other party's user id.
    	StringBuilder sb = new StringBuilder();
    	sb.append ( "create table if not exists messages (");
		sb.append ( "_id int unique,");
		sb.append ( "recipient_user_id int,");
		sb.append ( "recipient_user_avatar text,");
		sb.append ( "recipient_user_name text,");
		sb.append ( "recipient_user_level int,");
        
		sb.append ( "is_me_receive int,");
		sb.append ( "content text,");
		sb.append ( "created_at date,");
		
		sb.append ( "conversation_id int,");
		sb.append ( "is_received_from_server int,");
		sb.append ( "is_read int");
		
		sb.append ( ");");
		db.execSQL (sb.toString());
		
	}
    
    
    /**
     * Issues one statement per message. replaceIfExists selects replace, which overwrites a row
     * with the same _id, instead of INSERT OR IGNORE, which keeps the existing row.
     */
    void addMessages(List<ConversationMessage> newMessages, boolean replaceIfExists){
    	for (ConversationMessage cm : newMessages){
    		StringBuilder sb = new StringBuilder ( );
    		sb.append(replaceIfExists ? "replace " : "INSERT OR IGNORE ");
    		sb.append(" into messages ");
    		sb.append(" (_id,recipient_user_id,recipient_user_avatar,recipient_user_name,recipient_user_level,is_me_receive,content,created_at,conversation_id,is_received_from_server,is_read) ");
    		sb.append(" values ");
    		sb.append(" (?  ,?                ,?                    ,?                  ,?                   ,?            ,?      ,?         ,?              ,?");
    		sb.append("\t\t\t\t\t\t,?) ");
    		sb.append(";");
    		
    		db.execSQL (sb.toString(), new Object[]{
    				cm.ID, 
    				cm.Recipient.getId(), 
    				cm.Recipient.getAvatar(), 
    				cm.Recipient.getName(), 
    				cm.Recipient.getLevel(), 
                	(cm.IsMeReceive ? 1 : 0), 
                	cm.Content, 
                	cm.CreatedAt.toGMTString(), 
                	cm.Recipient.getId(), 
                	cm.IsReceivedFromServer ? 1 : 0,
                	cm.IsReceivedFromServer && cm.IsMeReceive ? 0: 1,
    		});
    	}
    }
	/**
	 * recipientId is the conversation id, which equals the other user's id.
	 */
	public void clearUnreadMessages(int recipientId) {
		String sql = "update messages set is_read = 1 where conversation_id = " + recipientId;
		db.execSQL (sql);
		
	}
	
	public int getUnreadMessageCount(){
		return getMessageCount(0, false);
	}
	public int getUnreadMessageCount(int conversationId){
		return getMessageCount(conversationId, false);
	}
	
	/**
	 * conversationId 0 means all conversations, and unless read messages are included only rows
	 * with is_read = 0 count. For example, (5, false) builds "where conversation_id = 5 and
	 * is_read = 0", while (0, true) counts every row.
	 */
	public int getMessageCount(int conversationId, boolean isIncludingReadMessages){
		int result = 0;

		String sql = "select count(_id) from messages ";
		String where= "";
		if (conversationId != 0){
			where = "conversation_id = " + conversationId + " ";
		}
		if (!isIncludingReadMessages){
			if (where.length() > 0){
				where += " and ";
			}		
			where += " is_read = 0";
		}
		if (where.length() > 0){
			where = "where " + where;
		}
		sql += where;

		Cursor c = db.rawQuery(sql, new String[]{});
		if (c.moveToFirst()){
			result = c.getInt(0);
		}
		c.close();
		return result;
	}
	/**
	 * Returns the messages with one user whose _id is above startingFromMessageId, in query order.
	 * Rows whose constructor throws are skipped.
	 */
	public List<ConversationMessage> getMessages(int targetUserId, int startingFromMessageId) {
		List<ConversationMessage> result = new ArrayList<ConversationMessage>();
		String sql = "select * from messages where _id > " + startingFromMessageId + " and conversation_id = " + targetUserId;
		Cursor c = db.rawQuery(sql, new String[]{});
		
		if (c.moveToFirst()){
			CursorReader cr = new CursorReader(c);	
			do{
				try {
					result.add(new ConversationMessage(cr));
				} catch (JSONException e) {
				}
			}while(c.moveToNext());
		}
		c.close();
		return result;
	}	
	/**
	 * Pages newest first by _id. For example, offset 20 and limit 20 return the 21st to 40th
	 * newest messages.
	 */
	public List<ConversationMessage> getMessages(int targetUserId, int offset, int limit) {
		List<ConversationMessage> result = new ArrayList<ConversationMessage>();
		String sql = "select * from messages where conversation_id = " + targetUserId + " order by _id desc limit " + offset + ", " + limit;
		Cursor c = db.rawQuery(sql, new String[]{});
		
		if (c.moveToFirst()){
			CursorReader cr = new CursorReader(c);	
			do{
				try {
					result.add(new ConversationMessage(cr));
				} catch (JSONException e) {
				}
			}while(c.moveToNext());
		}
		c.close();
		return result;
	}	

	/**
	 * Returns the highest _id among server-sourced rows, or 0 when there are none. Locally added
	 * rows cannot move the fetch cursor.
	 */
	public int getBiggestMessageId(){
		int result = 0;
		
		String sql = "select _id from messages where is_received_from_server <> 0 order by _id desc limit 1";
		Cursor c = db.rawQuery(sql, new String[]{});
		if (c.moveToFirst()){
			result = c.getInt(0);
			
		}
		c.close();
		
		return result;
	}


	



	
	/**
	 * Takes each conversation's highest _id, reads that row as a Conversation, and returns the
	 * list sorted by LatestActivity, newest first.
	 */
	public List<Conversation> getConversations() {
		List<Conversation> result = new ArrayList<Conversation>();

		String sql = "select MAX(_id) from messages group by conversation_id";
		Cursor c = db.rawQuery(sql, new String[]{});

		
		if (c.moveToFirst()){
			do{
				int maxId = c.getInt(0);
			
				// The aliases match the column names the Conversation constructor reads, and the
				// CASE yields its STATUS_SENT and STATUS_REVEIVED values.
				sql = "select _id, recipient_user_id, recipient_user_avatar, recipient_user_name, recipient_user_level, content as latest_content, created_at as latest_activity, (CASE is_me_receive WHEN 0 THEN 1 ELSE 2 END) as latest_status, conversation_id from messages where _id = ?";
				try{
					Cursor c2 = db.rawQuery(sql, new String[]{String.valueOf(maxId)});
					if (c2.moveToFirst()){
						CursorReader cr = new CursorReader(c2);
						Conversation cc = new Conversation(cr);
						result.add(cc);
					}
					c2.close();
				}catch(JSONException je){}
			}while(c.moveToNext());
		}
		c.close();
		Collections.sort(result, new Comparator<Conversation>(){
			@Override
			public int compare(Conversation lhs, Conversation rhs) {
				// Negating the comparison reverses the order, giving newest first.
				return -lhs.LatestActivity.compareTo(rhs.LatestActivity);
			}
			
		});
	
		return result;
	}

    
    /**
     * Builds a name-to-index map once per cursor. Names passed to the by-name getters must be
     * columns of that cursor's result.
     */
    public static class CursorReader{
    	Cursor c;
    	HashMap<String, Integer> columnNameToIndexMap;
    	CursorReader(Cursor c){
    		this.c = c;
    		columnNameToIndexMap = new HashMap<String, Integer>();
    		String[] columnNames = this.c.getColumnNames();
    		for (int i = 0; i < columnNames.length; ++i){
    			columnNameToIndexMap.put(columnNames[i], i);
    		}
    	}
    	public boolean getBoolean(String columnName){
    		return this.getBoolean((int)columnNameToIndexMap.get(columnName));
    	}
    	public boolean getBoolean(int columnIndex){
    		// Any nonzero stored integer reads as true.
    		return c.getInt(columnIndex) != 0;
    	}
    	
    	public int getInt(String columnName){
    		return this.getInt((int)columnNameToIndexMap.get(columnName));
    	}
    	public int getInt(int columnIndex){
    		return c.getInt(columnIndex);
    	}
    	
    	public String getString(String columnName){
    		return this.getString((int)columnNameToIndexMap.get(columnName));
    	}
    	public String getString(int columnIndex){
    		return c.getString(columnIndex);
    	}
    }

}
