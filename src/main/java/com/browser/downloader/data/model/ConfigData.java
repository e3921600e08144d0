package com.browser.downloader.data.model;

import java.util.List;

public class ConfigData {

    private List<PagesSupported> pagesSupported;
    private List<String> pagesGeneral;

    public List<PagesSupported> getPagesSupported() {
        return pagesSupported;
    }

    public List<String> getPagesGeneral() {
        return pagesGeneral;
    }
}
