/*
 * Shrinks an HTML string by dropping or collapsing whitespace in one left-to-right pass that
 * copies each character to a builder unless a rule skips it. Quote, in-tag, last tag name, last
 * attribute name and raw-tag state are updated as each character is seen. Only space, CR and LF
 * count as whitespace, and each one kept is emitted as a single space.
 */
package io.github.syvitia.util;

import java.util.List;

/**
 * 去除html代码中的 多余的空格 回车 换行
 */
public class HtmlCompress {

    private HtmlCompress(){
    }

    public static String compress(String html) {
        StringBuilder sb = new StringBuilder();
        // Every double quote flips isInQuote, whether or not it sits inside a tag.
        boolean isInQuote = false, isInTag = false;
        String tagName = "", propKey = "", rawTag = "";
        for (int i = 0; i < html.length(); i++) {
            String s = html.substring(i, i + 1);
            if ("\"".equals(s)) {
                isInQuote = !isInQuote;
            } else if (!isInQuote && "<".equals(s)) {
                isInTag = true;
                // 获取标签名
                tagName = getWord(html, i + 1);
                // script、pre、textarea 中的空白原样保留，直到对应的结束标签
                if (List.of("script", "pre", "textarea").contains(tagName)) {
                    rawTag = tagName;
                } else if (tagName.equals("/" + rawTag)) {
                    rawTag = "";
                }
            } else if (!isInQuote && ">".equals(s)) {
                isInTag = false;
            } else if (!isInQuote && isInTag && "=".equals(s)) {
                // 获取属性名
                propKey = getWordReverse(html, i - 1);
            } else if (isBlank(s) && rawTag.isEmpty()) {
                s = " ";
                // before is the last character already emitted, so earlier skips change it; an
                // empty output counts as a space.
                String before = sb.length() == 0 ? " " : sb.substring(sb.length() - 1, sb.length());
                String after = i == html.length() - 1 ? " " : html.substring(i + 1, i + 2);
                after = isBlank(after) ? " " : after;

                // 非标签中的空白字符
                if (!isInTag) {
                    // 特殊处理 style中 的css代码：移除引号外 { } ; , : 及空白左右的空白字符
                    if ("style".equals(tagName)) {
                        // tagName keeps its value until the next '<', so this covers all text
                        // after an opening style tag.
                        if(!isInQuote && (
                                List.of("{", "}", ";", ",", ":", " ").contains(before) ||
                                        List.of("{", "}", ";", ",", ":", " ").contains(after))){
                            continue;
                        }
                    }
                    else { // 其他标签：连续空白只保留最后一个，前面是 > 后面是 < 的空白（标签之间的换行缩进）直接移除
                        // Example "a \n b": the space and the newline each see a blank next and
                        // are dropped, and only the final space is kept as " ".
                        if ((isBlank(after) || (before.equals(">") && after.equals("<"))) ) {
                            continue;
                        }
                    }
                } else { // 标签中 空白字符 直接移除  这里的空白字符指非标签属性引号内的
                    // style里面的 css代码 只需要压榨 { } ; , : ' 以及空白 这些符号的左右空格
                    if ("style".equals(propKey) && isInQuote) { // 一定是 style 跟 css代码同时生效
                        if(List.of("{", "}", ";", ",", ":", "'", " ").contains(before) ||
                                List.of("{", "}", ";", ",", ":", "'", " ").contains(after)){
                            continue;
                        }
                    }  // 空格之后还有其他 属性之类的 不用管
                    else if(!isInQuote && (after.equals(">") || isBlank(after))){
                        continue;
                    }
                }
            }
            sb.append(s);
        }
        return sb.toString();
    }

    private static boolean isBlank(String str) {
        return str.equals(" ") || str.equals("\r") || str.equals("\n");
    }

    /**
     * Reads forward from start to the first blank, '>' or the string end, e.g. "div" from "div
     * class".
     */
    private static String getWord(String str, int start) {
        int i = start;
        for (; i < str.length(); i++) {
            String s = str.substring(i, i + 1);
            if (isBlank(s) || s.equals(">")) break;
        }
        return str.substring(start, i);
    }

    /**
     * Reads backward from start to a blank or '<', returning what follows it, e.g. "href" in "<a
     * href=".
     */
    private static String getWordReverse(String str, int start) {
        int i = start;
        for (; i >= 0; i--) {
            String s = str.substring(i, i + 1);
            if (isBlank(s) || s.equals("<")) break;
        }
        return str.substring(i + 1, start + 1);
    }
}
