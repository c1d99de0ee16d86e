/*
 * Holds one password entry: display name, question, email, website, master, a type that
 * AppState.generatePassword uses to choose the encoder, an integer counter and a date. The date is
 * stored as a LocalDate parsed from a yyyy-MM-dd string, and equals and hashCode cover all eight
 * fields.
 */
package app.backup;

import androidx.annotation.NonNull;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

/**
 * Class that defines how are the objects which stores usernames and passwords.
 */
public class PasswordEntry {

    /**
     * Accepts only the yyyy-MM-dd form; setDate throws DateTimeParseException for any other text.
     */
    private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private String name;
    private String question;
    private String email;
    private String website;
    private String master;
    private Integer type;
    private Integer counter;
    private LocalDate date;

    public PasswordEntry() {

        name = "Default name";
        question = "\u00bfThis is real?";
        email = "user@mail.example";
        website = "default.com";
        master = "Default master";
        type = 0;
        counter = 0;

        setDate("1997-05-05");

    }

    /**
     * counter arrives as text and is parsed with Integer.parseInt, which throws
     * NumberFormatException on non-numeric input; master is not set here and stays null until
     * setMaster.
     */
    public PasswordEntry(final String name, final String question, final String email, final int type, final String website, final String date, final String counter) {

        this.name = name;
        this.question = question;
        this.email = email;
        this.type = type;
        this.website = website;
        this.counter = Integer.parseInt(counter);

        setDate(date);

    }

    public LocalDate getDate() {
        return date;
    }

    public void setType(final Integer type) {
        this.type = type;
    }

    public void setDate(final String date) {
        // A failed parse throws before the assignment, leaving the previous date unchanged.
        this.date = LocalDate.from(dateFormatter.parse(date));
    }

    public String getEmail() {
        return email;
    }

    public void setCounter(Integer counter) {
        this.counter = counter;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    public Integer getType() {
        return type;
    }

    public void setQuestion(final String question) {
        this.question = question;
    }

    public String getMaster() {
        return master;
    }

    public void setMaster(final String master) {
        this.master = master;
    }

    public String getQuestion() {
        return question;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setWebsite(final String website) {
        this.website = website;
    }

    public void incrementCounter() {
        // Unboxes and reboxes the Integer; a null counter from setCounter(null) makes this throw
        // NullPointerException.
        counter++;
    }

    public Integer getCounter() {
        return counter;
    }


    public String getWebsite() {
        return website;
    }

    @Override
    public boolean equals(final Object o) {

        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        PasswordEntry entry = (PasswordEntry) o;


        return type == entry.type && Objects.equals(name, entry.name) && Objects.equals(question, entry.question) && Objects.equals(email, entry.email) && Objects.equals(master, entry.master) && Objects.equals(website, entry.website) && Objects.equals(date, entry.date) && Objects.equals(counter, entry.counter);


    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields equals compares, so equal entries share a hash code.
        return Objects.hash(name, question, email, master, website, type,  date, counter);
    }

    @NonNull
    @Override
    public String toString() {
        // Shows only name, question and email, joined by " & "; website, master, type, counter and
        // date are left out.
        return "Box: " + name + " & " + question + " & " + email + " & ";
    }
}
