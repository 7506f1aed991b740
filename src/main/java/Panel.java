/** A panel of the conversation: contentId is the action it shows. */
public class Panel {
    public int contentId;
}
