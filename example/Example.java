/**
 * Opens the login page's UI map, found from its URL beside this class's bin/ folder, and the
 * test data workbook it names, then prints what a UI test would use.
 */
public class Example {
    public static void main(String[] args) {
        Parser parser = new Parser("http://www.example.com/login", Example.class);
        System.out.println("username field: " + parser.getUI("login", "username"));
        System.out.println("password field: " + parser.getUI("login", "password"));
        System.out.println("submit button:  " + parser.getUI("login", "submit"));
        System.out.println("admin password: " + parser.getData("users", "admin"));
    }
}
