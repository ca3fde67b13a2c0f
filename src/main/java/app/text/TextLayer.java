package app.text;

// \u4E2D\u95F4\u5C42
public abstract class TextLayer extends TextCore {
}
