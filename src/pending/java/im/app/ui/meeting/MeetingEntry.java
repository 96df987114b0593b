/*
 * Immutable bundle of the five meeting-entry callbacks (join by id, join by event, attempt, camera
 * and busy), passed around as one object.
 */
package im.app.ui.meeting;

import im.app.media.StorageGateKt$$ExternalSyntheticLambda2;
import im.app.ui.chat.TextSelectKt$$ExternalSyntheticLambda0;
import im.app.ui.drive.DriveScreensKt$$ExternalSyntheticLambda16;
import im.app.ui.media.MediaPickerKt$$ExternalSyntheticLambda11;

/** 会议入口的操作集合：按 id 加入、按事件加入、尝试、摄像头、忙标志。 */
public final class MeetingEntry {
    public final DriveScreensKt$$ExternalSyntheticLambda16 joinById;

    public final MeetingEntryKt$$ExternalSyntheticLambda7 joinByEvent;

    public final TextSelectKt$$ExternalSyntheticLambda0 attempt;

    public final StorageGateKt$$ExternalSyntheticLambda2 withCamera;

    public final MediaPickerKt$$ExternalSyntheticLambda11 busy;

    /**
     * Each field is typed to one specific lambda class, so only those instances fit; the
     * constructor stores them unchanged.
     */
    public MeetingEntry(DriveScreensKt$$ExternalSyntheticLambda16 joinById, MeetingEntryKt$$ExternalSyntheticLambda7 joinByEvent, TextSelectKt$$ExternalSyntheticLambda0 attempt, StorageGateKt$$ExternalSyntheticLambda2 withCamera, MediaPickerKt$$ExternalSyntheticLambda11 busy) {
        this.joinById = joinById;
        this.joinByEvent = joinByEvent;
        this.attempt = attempt;
        this.withCamera = withCamera;
        this.busy = busy;
    }
}
