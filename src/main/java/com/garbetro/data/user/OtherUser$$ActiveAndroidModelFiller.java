/*
 * Maps OtherUser's own columns, such as message counts, the last message and the block and
 * favourite flags, to and from a Cursor, ContentValues and a SQLiteStatement. When
 * superModelFiller is set, each method calls it first, so any columns it handles come before
 * these. The voted field is stored under the column ownLike.
 */
package com.garbetro.data.user;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.internal.ModelFiller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Every method casts its Model argument to OtherUser, so any other Model type throws
 * ClassCastException.
 */
public class OtherUser$$ActiveAndroidModelFiller extends ModelFiller {
  @Override
  public void loadFromCursor(Model model, Cursor cursor) {
    if (superModelFiller != null) { superModelFiller.loadFromCursor(model, cursor); }
    // Columns are found by name with indexOf, and a name that is not in the cursor gives -1.
    // isFavourite, isDeleted and isBlocked are stored as integers and read as true for any nonzero
    // value. The separate deleted column stays a plain int.
    List<String> columnNames = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
    ((OtherUser) model).voted = cursor.getString(columnNames.indexOf("ownLike"));
    ((OtherUser) model).lastMessageType = cursor.getInt(columnNames.indexOf("lastMessageType"));
    ((OtherUser) model).isFavourite = cursor.getInt(columnNames.indexOf("isFavourite")) != 0;
    ((OtherUser) model).lastMessage = cursor.getString(columnNames.indexOf("lastMessage"));
    ((OtherUser) model).usrLike = cursor.getInt(columnNames.indexOf("usrLike"));
    ((OtherUser) model).isDeleted = cursor.getInt(columnNames.indexOf("isDeleted")) != 0;
    ((OtherUser) model).lastMessageTime = cursor.getLong(columnNames.indexOf("lastMessageTime"));
    ((OtherUser) model).inMessageCount = cursor.getInt(columnNames.indexOf("inMessageCount"));
    ((OtherUser) model).deleted = cursor.getInt(columnNames.indexOf("deleted"));
    ((OtherUser) model).outMessageCount = cursor.getInt(columnNames.indexOf("outMessageCount"));
    ((OtherUser) model).isBlocked = cursor.getInt(columnNames.indexOf("isBlocked")) != 0;
    ((OtherUser) model).privatePhotoStatus = cursor.getInt(columnNames.indexOf("privatePhotoStatus"));
  }

  /**
   * Writes each field into values and uses putNull for a null voted or lastMessage, so an update
   * clears that column instead of keeping its old value.
   */
  @Override
  public void fillContentValues(Model model, ContentValues values) {
    if (superModelFiller != null) { superModelFiller.fillContentValues(model, values); }
    if (((OtherUser) model).voted != null) {
      values.put("ownLike", ((OtherUser) model).voted.toString());
    } else {
      values.putNull("ownLike");
    }

    values.put("lastMessageType", ((OtherUser) model).lastMessageType);
    values.put("isFavourite", ((OtherUser) model).isFavourite);
    if (((OtherUser) model).lastMessage != null) {
      values.put("lastMessage", ((OtherUser) model).lastMessage.toString());
    } else {
      values.putNull("lastMessage");
    }

    values.put("usrLike", ((OtherUser) model).usrLike);
    values.put("isDeleted", ((OtherUser) model).isDeleted);
    // lastMessageTime is a long value, read back with getLong.
    values.put("lastMessageTime", ((OtherUser) model).lastMessageTime);
    values.put("inMessageCount", ((OtherUser) model).inMessageCount);
    values.put("deleted", ((OtherUser) model).deleted);
    values.put("outMessageCount", ((OtherUser) model).outMessageCount);
    values.put("isBlocked", ((OtherUser) model).isBlocked);
    values.put("privatePhotoStatus", ((OtherUser) model).privatePhotoStatus);
  }

  /**
   * Each parameter index comes from columnMap by column name, and a name missing from the map
   * throws NullPointerException when its Integer is unboxed.
   */
  @Override
  public void bindStatement(Model model, SQLiteStatement statement, Map<String, Integer> columnMap) {
    if (superModelFiller != null) { superModelFiller.bindStatement(model, statement, columnMap); }
    // bindString does not accept null, so a null voted is not bound at all. lastMessage is handled
    // the same way below.
    if (((OtherUser) model).voted != null) {
      statement.bindString(columnMap.get("ownLike"), ((OtherUser) model).voted.toString());
    }

    statement.bindLong(columnMap.get("lastMessageType"), ((OtherUser) model).lastMessageType);
    // The three boolean flags are bound as 1 or 0 with bindLong, which is what the != 0 test in
    // loadFromCursor expects.
    statement.bindLong(columnMap.get("isFavourite"), ((OtherUser) model).isFavourite ? 1 : 0);
    if (((OtherUser) model).lastMessage != null) {
      statement.bindString(columnMap.get("lastMessage"), ((OtherUser) model).lastMessage.toString());
    }

    statement.bindLong(columnMap.get("usrLike"), ((OtherUser) model).usrLike);
    statement.bindLong(columnMap.get("isDeleted"), ((OtherUser) model).isDeleted ? 1 : 0);
    statement.bindLong(columnMap.get("lastMessageTime"), ((OtherUser) model).lastMessageTime);
    statement.bindLong(columnMap.get("inMessageCount"), ((OtherUser) model).inMessageCount);
    statement.bindLong(columnMap.get("deleted"), ((OtherUser) model).deleted);
    statement.bindLong(columnMap.get("outMessageCount"), ((OtherUser) model).outMessageCount);
    statement.bindLong(columnMap.get("isBlocked"), ((OtherUser) model).isBlocked ? 1 : 0);
    statement.bindLong(columnMap.get("privatePhotoStatus"), ((OtherUser) model).privatePhotoStatus);
  }
}
