package tw.com.selvonia.as400rpgcall.model;

/**
 * 資料物件基底類別
 */
public abstract class EntityBase {

}
