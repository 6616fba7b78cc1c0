package calculator;

/**
 * Настройки окна заказа. Пока окно их не читает.
 */
public class Settings {
}
