/*
 * Turns LiveKit room events into updates of the call screen. Joins and leaves refresh the people
 * list, and a join also stops the tones. Other participants' camera tracks are kept in
 * activity.remoteTracks and are attached or hidden as they are subscribed, unsubscribed, muted or
 * unmuted. Data packets go to reaction handling, and a disconnect ends the call.
 */
package corp.mesendzher

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.flow.FlowCollector

class RoomEventCollector(
    private val activity: CallActivity,
    private val room: Room,
) : FlowCollector<RoomEvent> {

    override suspend fun emit(value: RoomEvent) {
        when (val ev = value) {
            is RoomEvent.ParticipantConnected -> { activity.tones.stop(); activity.refreshPeople() }
            is RoomEvent.ParticipantDisconnected -> activity.refreshPeople()
            is RoomEvent.TrackSubscribed -> {
                val track = ev.track
                // Each newly subscribed remote audio track gets the current playback gain.
                if (track is RemoteAudioTrack) track.setVolume(activity.playGain())
                if (track is VideoTrack && ev.publication.source == Track.Source.CAMERA) {
                    // The membership check stops a track from appearing twice in remoteTracks when
                    // it is both subscribed and later unmuted.
                    if (track !in activity.remoteTracks) activity.remoteTracks.add(track)
                    activity.attachRemote()
                }
                // Runs for every subscribed track, not only camera video.
                activity.refreshPeople()
            }
            is RoomEvent.TrackUnsubscribed -> {
                val track = ev.track
                if (track is VideoTrack) activity.hideRemote(track)
            }
            is RoomEvent.TrackMuted -> {
                // Only camera mutes from other participants are handled here.
                if (ev.publication.source == Track.Source.CAMERA && ev.participant.sid != room.localParticipant.sid) {
                    (ev.publication.track as? VideoTrack)?.let { activity.hideRemote(it) }
                    // The remote pane is hidden only when remoteTracks is empty after the hide.
                    if (activity.remoteTracks.isEmpty()) activity.hideRemotePane()
                }
            }
            is RoomEvent.TrackUnmuted -> {
                if (ev.publication.source == Track.Source.CAMERA && ev.participant.sid != room.localParticipant.sid) {
                    (ev.publication.track as? VideoTrack)?.let {
                        // If the publication holds no VideoTrack yet, nothing is attached.
                        if (it !in activity.remoteTracks) activity.remoteTracks.add(it)
                        activity.attachRemote()
                    }
                }
            }
            is RoomEvent.DataReceived -> activity.applyReactionPacket(ev.data, ev.participant?.identity?.value)
            is RoomEvent.Disconnected -> activity.finishCall(false)
            else -> Unit
        }
    }
}
