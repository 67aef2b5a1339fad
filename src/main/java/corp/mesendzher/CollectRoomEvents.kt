/*
 * Suspends while every room event is handed to a RoomEventCollector for this activity.
 */
package corp.mesendzher

import io.livekit.android.room.Room

suspend fun CallActivity.collectRoomEvents(room: Room) {
    room.events.events.collect(RoomEventCollector(this, room))
}
