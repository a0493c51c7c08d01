package gr.cytaza.komotini;

/**
 * The HTML of one station's info window, carried in its marker's tag.
 */
public class InfoWindowData {
    /**
     * This is raw HTML, rendered through Html.fromHtml by CustomInfoWindowGoogleMap.
     */
    private String HTML;

    public String getHTML() {
        return HTML;
    }

    public void setHTML(String HTML) {
        this.HTML = HTML;
    }
}
