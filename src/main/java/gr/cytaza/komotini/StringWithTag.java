package gr.cytaza.komotini;

/**
 * A spinner entry: the label it shows and the tag (an id) it stands for.
 */
public class StringWithTag {
    public String string;
    public Object tag;

    public StringWithTag(String stringPart, Object tagPart) {
        string = stringPart;
        tag = tagPart;
    }

    /**
     * The spinner shows toString, so only the label appears and the tag stays hidden.
     */
    @Override
    public String toString() {
        return string;
    }
}
