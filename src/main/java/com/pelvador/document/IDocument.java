package com.pelvador.document;

/**
 * Commands for the document or whiteboard page. In DocumentView, editing calls do nothing unless
 * setEditable(true) was called.
 */
public interface IDocument{
    /**
     * setWhiteboardColor only acts in WHITEBOARD mode. DocumentView starts in DOCUMENT mode.
     */
    enum Mode {
        WHITEBOARD,
        DOCUMENT,
    }

    /**
     * The codes are sent unchanged to the page through confirm(), so changing a number changes
     * what the page draws. Code 10 is not assigned.
     */
    enum DrawType {
        PATH(1),//自由画笔
        NITE(2),
        RECT(3), //矩形
        CIRCLE(4),
        ARROW(5),
        TEXT(6),
        IMAGE(7),
        ISOSCELES_TRIANGLE(8),
        RIGHT_TRIANGLE(9),
        SINGLE_ARROW(11),
        DOUBLE_ARROW(12);

        private int mCode;

        private DrawType(int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }
    }

    /**
     * ADD draws the current DrawType, MODIFY sends confirm(-1), DELETE selects the eraser.
     */
    enum DrawAction {
        ADD,
        MODIFY,
        DELETE
    }
    /**
     * opts must be JSON with basic.width and basic.height. These set the aspect ratio used for
     * sizing.
     */
    void init(final String cid, final String opts);
    void createBoard(String userId);
    /**
     * 初始化文档
     */
    void createDocument(String userId, String docId);

    /**
     * 设置文档完整信息
     * @param jsonArray
     */
    void setAllPageData(String jsonArray);

    void setIsVod(boolean isVod);

    void vodTime(double time);

    void vodData(String json);

    void vodAllCids();

    void vodAllWatchStatus();

    // 可视化编辑涂鸦

    /**
     * 设置编辑模式，默认为不可编辑
     * 
     * @param editable
     */
    void setEditable(boolean editable);

    /**
     * 设置是否本地缓存
     *
     * @param cacheable
     */
    @Deprecated
    void setCacheable(boolean cacheable);

    /**
     * 屏幕发生变化时重新设置大小
     *
     * @param width
     * @param height
     */
    void setSize(int width, int height);

    /**
     * 设置编辑模式
     * 
     * @param mode
     */
    void setMode(Mode mode);

    /**
     * 设置白板背景色
     * 
     * @param color
     */
    void setWhiteboardColor(int color);

    /**
     * 设置编辑动作
     * 
     * @param action
     */
    void setAction(DrawAction action);

    /**
     * 设置画笔样式
     * 
     * @param type
     */
    void setDrawType(DrawType type);

    /**
     * 设置画笔颜色、粗细。
     * 
     * @param color
     * @param size
     */
    void setDrawOption(String color, int size);

    /**
     * 清屏
     */
    void clear();

    /**
     * Upload an image
     * 
     * @param imgurl
     */
    void uploadImage(String imgurl);

    /**
     * 重绘涂鸦
     * 
     * @param json
     */
    void doodle(String json);

    /**
     * 设置白板文档
     * 
     * @param hash
     */
    void setDoc(String hash, String opts);

    /**
     * 上一页
     */
    void preSlide();

    /**
     * 下一页
     */
    void nextSlide();


    /**
     * 跳转到第Index页
     * 
     * @param page
     */
    void gotoSlide(int page);

    /**
     * 上一步
     */
    void preStep();

    /**
     * 下一步
     */
    void nextStep();

    /**
     * 撤销
     */
    void undo();

    /**
     * 恢复
     */
    void redo();

    /**
     * 重置撤销/恢复数据
     */
    void resetUndoManagerData();

    /**
     * 跳转到指定步骤
     * 
     * @param step
     */
    void gotoStep(int step);

    /**
     * 设置水印
     * @param watermark
     */
    void setWatermark(String watermark);
}
