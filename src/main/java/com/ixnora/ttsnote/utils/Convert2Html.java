/*
 * Turns note text written with org-mode style markup into HTML. org2Markdown rewrites headings,
 * block delimiters, keyword lines and table rules into Markdown, and markdown2Html renders the
 * result with flexmark, putting a table of contents at the top. getHtml chains the two and
 * replaces empty input with a placeholder sentence.
 */
package com.ixnora.ttsnote.utils;

import com.ixnora.ttsnote.models.Note;
import com.vladsch.flexmark.ext.jekyll.tag.JekyllTagExtension;
import com.vladsch.flexmark.ext.tables.TablesExtension;
import com.vladsch.flexmark.ext.toc.SimTocExtension;
import com.vladsch.flexmark.ext.toc.TocExtension;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.ast.Node;
import com.vladsch.flexmark.util.data.MutableDataSet;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Convert2Html {

    public static String getHtml(Note note, String markdown) {
        // A null markdown throws NullPointerException here.
        if (markdown.equals(""))
            markdown = "这是一个空白笔记";
        return markdown2Html(org2Markdown(note, markdown));
    }

    private static String org2Markdown(Note note, String content) {
        // The leading newline lets a heading on the first line match the newline-anchored pattern.
        String result = "\n" + content;
        //替换标题
        Pattern p = Pattern.compile("(\n\\*+ )");
        Matcher m = p.matcher(result);
        while (m.find()) {
            // Each found run of stars is replaced everywhere in the text by the same number of
            // '#', so "\n** Title" becomes "\n## Title" and lengths stay the same.
            result = result.replace(m.group(1), m.group(1).replace("*", "#"));
        }
        //处理源码
        p = Pattern.compile("#\\+BEGIN_.*\n");
        m = p.matcher(result);
        if (m.find()) {
            result = m.replaceAll("```\n");
        }
        p = Pattern.compile("#\\+END_.*\n");
        m = p.matcher(result);
        if (m.find()) {
            result = m.replaceAll("```\n");
        }

        //处理其他关键字 #+DATE: #+TITLE: #+AUTHOR: 标题
        p = Pattern.compile("#\\+.*\n");
        m = p.matcher(result);
        if (m.find()) {
            result = m.replaceAll("");
        }

        //处理分割文本
        p = Pattern.compile("(\\|-+(\\+-+)+\\|)");
        // Turns org table rules such as "|---+---|" into the Markdown form "|---|---|".
        m = p.matcher(result);
        while (m.find()) {
            result = result.replace(m.group(1), m.group(1).replace("+", "|"));
        }
        return result;
    }

    public static String markdown2Html(String markdown) {

        MutableDataSet options = new MutableDataSet()
                .set(Parser.EXTENSIONS, Arrays.asList(TablesExtension.create(),
                        JekyllTagExtension.create(),
                        TocExtension.create(),
                        SimTocExtension.create()))
                .set(TocExtension.LEVELS, 255)
                .set(TocExtension.TITLE, "目录")
                .set(TocExtension.DIV_CLASS, "toc");

        // A new parser and renderer are built for each call; the "[TOC]" line prepended below is
        // where the TOC extension places the contents list, titled with TITLE inside a div of
        // class "toc".
        Parser parser = Parser.builder(options).build();
        HtmlRenderer renderer = HtmlRenderer.builder(options).build();

        // You can re-use parser and renderer instances
        Node document = parser.parse("[TOC]\n" + markdown);
        return renderer.render(document);
    }
}
