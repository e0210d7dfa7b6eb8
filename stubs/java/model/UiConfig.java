// Stand-in for UpdateAppUtils (model.UiConfig): the look of the update prompt. This stand-in
// has one look (a plain dialog), so the type is only kept.
package model;

public class UiConfig {

    private String uiType;

    public String getUiType() {
        return uiType;
    }

    public void setUiType(String uiType) {
        this.uiType = uiType;
    }
}
