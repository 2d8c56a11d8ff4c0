package com.tordetor.NASANowt;

import net.dankito.readability4j.Article;
import net.dankito.readability4j.Readability4J;

/**
 * Cleans a downloaded page for reading: the work is handed on to readability4j, which keeps
 * the best-scoring block of the page and its related siblings.
 */
public class Readability {
    private static final String NOT_READABLE = "<div><p>Sorry, this page could not be cleaned for reading.</p></div>";

    private final String html;
    private final String url;
    private String content = null;

    public Readability(String html, String url) {
        this.html = html;
        this.url = url;
    }

    public void init() {
        final Article article = new Readability4J(url, html).parse();
        content = article.getContent();
    }

    public String outerHtml() {
        return (null != content) ? content : NOT_READABLE;
    }
}
