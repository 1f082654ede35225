/*
 * Holds one note tied to a text selection in an article: its owner, article id, start and ending
 * offsets, color, label, creation date and selected text. The two-argument constructor derives the
 * key from the offsets. getCreateRemark turns the note into a smaller CreateArticleRemark, so the
 * offsets and styling set here are what that object receives.
 */
package com.veltadex.moocmate.model;

import com.veltadex.moocmate.model.request.CreateArticleRemark;

public class ArticleRemark
{
    // 笔记的ID
    private int id;
    // 备注的唯一ID，用 start_ending 方式生成
    private String key;
    // 笔记所属的用户
    private AuthorMeta user;
    // 笔记所属的文章 ID
    private int article_id;
    // 笔记选区的开始
    private int start;
    // 笔记选区的结束
    private int ending;
    // 笔记类型的编号
    private String color;
    // 笔记类型的标签（用户自定义）
    private String label;
    // 笔记创建日期
    private String date_created;
    // 笔记选择的文字
    private String selectedText;

    // constructors

    public ArticleRemark() {}

    /**
     * Builds the key by joining the two offsets with an underscore, so start 12 and ending 40 give
     * "12_40". The key is set only here and by setKey. The no-argument constructor leaves it null,
     * and setStart and setEnding do not recompute it.
     */
    public ArticleRemark(int start, int ending)
    {
        this.start = start;
        this.ending = ending;
        this.key = String.valueOf(start) + '_' + String.valueOf(ending);
    }

    // getter & setter

    public String getKey() {
        return key;
    }

    public int getEnding() {
        return ending;
    }

    public void setEnding(int ending) {
        this.ending = ending;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSelectedText() {
        return selectedText;
    }

    public void setSelectedText(String selectedText) {
        this.selectedText = selectedText;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getArticle_id() {
        return article_id;
    }

    public void setArticle_id(int article_id) {
        this.article_id = article_id;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDate_created() {
        return date_created;
    }

    public void setDate_created(String date_created) {
        this.date_created = date_created;
    }

    public AuthorMeta getUser() {
        return user;
    }

    public void setUser(AuthorMeta user) {
        this.user = user;
    }

    /**
     * Returns a new CreateArticleRemark that carries only color, start, ending and label; id, key,
     * user, article_id, date_created and selectedText are not passed on. Each call builds a fresh
     * object, so changing the result does not change this note.
     */
    public CreateArticleRemark getCreateRemark() {
        CreateArticleRemark createArticleRemark = new CreateArticleRemark();
        createArticleRemark.setColor(this.color);
        createArticleRemark.setStart(this.start);
        createArticleRemark.setEnding(this.ending);
        createArticleRemark.setLabel(this.label);
        return createArticleRemark;
    }

    @Override
    public String toString() {
        // user is printed through AuthorMeta.toString, which shows only its id and nickname; a
        // null user prints as null.
        return "ArticleRemark{" +
                "id=" + id +
                ", user=" + user +
                ", article_id=" + article_id +
                ", start=" + start +
                ", ending=" + ending +
                ", color='" + color + '\'' +
                ", label='" + label + '\'' +
                ", date_created='" + date_created + '\'' +
                ", selectedText='" + selectedText + '\'' +
                ", key='" + key + '\'' +
                '}';
    }
}
