// Stand-in for Google Play Games services (not served by any registry here): what happens to the
// room that this device created, joined or left.
package com.google.android.gms.games.multiplayer.realtime;

public abstract class RoomUpdateCallback {
    public abstract void onRoomConnected(int statusCode, Room room);

    public abstract void onRoomCreated(int statusCode, Room room);

    public abstract void onLeftRoom(int statusCode, String roomId);

    public abstract void onJoinedRoom(int statusCode, Room room);
}
