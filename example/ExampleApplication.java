import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;

/**
 * Starts Spring Boot with this library on the class path and prints the decrypted property.
 */
public class ExampleApplication {

    public static void main(final String[] args) {
        final SpringApplication application = new SpringApplication(ExampleApplication.class);
        application.setWebApplicationType(WebApplicationType.NONE);
        System.out.println(application.run(args).getEnvironment().getProperty("example.secret"));
    }
}
