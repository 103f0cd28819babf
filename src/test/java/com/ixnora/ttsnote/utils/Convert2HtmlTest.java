/*
 * Feeds Markdown and org-mode text to Convert2Html.getHtml with a null first argument, then looks
 * for the expected HTML fragments.
 */
package com.ixnora.ttsnote.utils;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A note's text as HTML: markdown, or org-mode text turned into markdown first. */
public class Convert2HtmlTest {

    @Test
    public void markdownWithAHeadingAndATableGetsATableOfContents() {
        String html = Convert2Html.getHtml(null, "# 第一章\n\n| 词 | 次数 |\n|---|---|\n| 苹果 | 3 |\n");

        assertTrue(html, html.contains("<div class=\"toc\">"));
        assertTrue(html, html.contains("目录"));
        // A heading gets an id equal to its text, and its table-of-contents entry links to that
        // id.
        assertTrue(html, html.contains("<a href=\"#第一章\">第一章</a>"));
        assertTrue(html, html.contains("<h1 id=\"第一章\">第一章</h1>"));
        assertTrue(html, html.contains("<td>苹果</td>"));
    }

    @Test
    public void orgHeadingsTablesAndKeywordsBecomeMarkdown() {
        String html = Convert2Html.getHtml(null, "#+TITLE: 笔记\n* 一\n** 二\n| a | b |\n|---+---|\n| 1 | 2 |\n");

        assertTrue(html, html.contains("<h1 id=\"一\">一</h1>"));
        assertTrue(html, html.contains("<h2 id=\"二\">二</h2>"));
        assertTrue(html, html.contains("<td>2</td>"));
        // The #+TITLE keyword line does not appear in the output.
        assertTrue(html, !html.contains("TITLE"));
    }
}
