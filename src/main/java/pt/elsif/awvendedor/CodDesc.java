/*
 * Plain holder for one selectable item: a code and description, an optional text shown above it,
 * the PoeCaption value, a tag, and three bitmaps for the normal, pressed and disabled looks. Each
 * constructor fills more fields than the one before it. Any field a constructor leaves out keeps
 * its default of an empty string, 0 or null, so text getters return empty strings unless a null
 * was passed in.
 */
package pt.elsif.awvendedor;

import android.graphics.Bitmap;

public class CodDesc {

    private String Codigo = "";
    private String Descricao = "";
    private String TextAbove = "";
    /**
     * Stays 0 unless the seven- or eight-argument constructor or setPoeCaption sets it.
     */
    private int PoeCaption = 0;
    /**
     * The three images stay null unless the five-argument or a longer constructor, or a setter,
     * sets them.
     */
    private Bitmap Img_nor = null;
    private Bitmap Img_pressed = null;
    private Bitmap Img_disabled = null;
    private String Tag = "";


    public CodDesc()
    {

    }

    /**
     * Images stay null, PoeCaption stays 0 and TextAbove and Tag stay empty.
     */
    public CodDesc(String _Codigo, String _Descricao)
    {
        this.Codigo = _Codigo;
        this.Descricao = _Descricao;
    }

    public CodDesc(String _Codigo, String _Descricao, Bitmap _img_Normal,Bitmap _img_Pressed,Bitmap _img_Disabled)
    {
        this.Codigo = _Codigo;
        this.Descricao = _Descricao;
        this.Img_nor = _img_Normal;
        this.Img_pressed = _img_Pressed;
        this.Img_disabled = _img_Disabled;
    }

    /**
     * TextoAcima goes to TextAbove; Tag keeps its empty default here.
     */
    public CodDesc(String _Codigo, String _Descricao,int _PoeCaption, Bitmap _img_Normal,Bitmap _img_Pressed,Bitmap _img_Disabled,String TextoAcima)
    {
        this.Codigo = _Codigo;
        this.Descricao = _Descricao;
        this.TextAbove = TextoAcima;
        this.PoeCaption = _PoeCaption;
        this.Img_nor = _img_Normal;
        this.Img_pressed = _img_Pressed;
        this.Img_disabled = _img_Disabled;
    }

    public CodDesc(String _Codigo, String _Descricao,int _PoeCaption, Bitmap _img_Normal,Bitmap _img_Pressed,Bitmap _img_Disabled,String TextoAcima,String _Tag)
    {
        this.Codigo = _Codigo;
        this.Descricao = _Descricao;
        this.TextAbove = TextoAcima;
        this.PoeCaption = _PoeCaption;
        this.Img_nor = _img_Normal;
        this.Img_pressed = _img_Pressed;
        this.Img_disabled = _img_Disabled;
        // Only this constructor sets Tag, and it goes through setTag instead of assigning the
        // field directly.
        this.setTag(_Tag);
    }

    public String getCodigo() {
        return Codigo;
    }

    public void setCodigo(String codigo) {
        Codigo = codigo;
    }

    public String getDescricao() {
        return Descricao;
    }

    public void setDescricao(String descricao) {
        Descricao = descricao;
    }

    public String getTextAbove() {
        return TextAbove;
    }

    public void setTextAbove(String textAbove) {
        TextAbove = textAbove;
    }

    public Bitmap getImg_nor() {
        return Img_nor;
    }

    public void setImg_nor(Bitmap img_nor) {
        Img_nor = img_nor;
    }

    public Bitmap getImg_pressed() {
        return Img_pressed;
    }

    public void setImg_pressed(Bitmap img_pressed) {
        Img_pressed = img_pressed;
    }

    public Bitmap getImg_disabled() {
        return Img_disabled;
    }

    public void setImg_disabled(Bitmap img_disabled) {
        Img_disabled = img_disabled;
    }

    public int getPoeCaption() {
        return PoeCaption;
    }

    public void setPoeCaption(int poeCaption) {
        PoeCaption = poeCaption;
    }

    public String getTag() {
        return Tag;
    }

    public void setTag(String tag) {
        Tag = tag;
    }
}
