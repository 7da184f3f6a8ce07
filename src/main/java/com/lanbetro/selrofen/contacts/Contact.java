/*
 * Holds one address-book entry (id, search name, display name, email and number lists) and a
 * weight that counts how many emails and numbers were added through addEmail and addNumber.
 * contactComparator orders contacts by the search name `name`, not by displayName, which it only
 * uses as the last tie-break. equals and hashCode look at id alone, so a HashSet or HashMap treats
 * two Contacts with the same id as one entry whatever their names or lists hold.
 */
package com.lanbetro.selrofen.contacts;

import com.lanbetro.util.CoreUtils;

import java.util.ArrayList;
import java.util.Comparator;

public class Contact {
    public String id;
    public String name;
    public ArrayList<String> emails;
    public ArrayList<String> numbers;
    public String displayName;
    public int weight;

    /**
     * Order of tests: non-empty names before empty ones, letter-initial names before the rest, and
     * among letters, first chars for which CoreUtils.isAscii holds come first; then a
     * case-insensitive compare, then a case-sensitive one. E.g. "Alice" vs "alice" ties ignoring
     * case, then compareTo gives 'A'-'a' = -32, so "Alice" sorts first. A null name throws at
     * isEmpty.
     */
    public static Comparator<Contact> contactComparator = new Comparator<Contact>() {
        @Override
        public int compare(Contact user1, Contact user2) {
            int result;
            String displayName1 = user1.name;
            String displayName2 = user2.name;

            if (displayName1.isEmpty() && displayName2.isEmpty()) {
                return 0;
            } else if (displayName1.isEmpty()) {
                return 1;
            } else if (displayName2.isEmpty()) {
                return -1;
            }

            if (Character.isLetter(displayName1.charAt(0)) &&
                    !Character.isLetter(displayName2.charAt(0))) {
                return -1;
            } else if (!Character.isLetter(displayName1.charAt(0)) &&
                    Character.isLetter(displayName2.charAt(0))) {
                return 1;
            }

            if (Character.isLetter(displayName1.charAt(0)) &&
                    Character.isLetter(displayName2.charAt(0))) {

                if (CoreUtils.isAscii(displayName1.charAt(0)) &&
                        !CoreUtils.isAscii(displayName2.charAt(0))) {
                    return -1;
                } else if (!CoreUtils.isAscii(displayName1.charAt(0)) &&
                        CoreUtils.isAscii(displayName2.charAt(0))) {
                    return 1;
                }

                result = displayName1.compareToIgnoreCase(displayName2);
                if (result != 0) {
                    return result;
                }
                result = displayName1.compareTo(displayName2);
                if (result != 0) {
                    return result;
                }
                // Reached only when both names are identical character for character, so
                // displayName decides.
                return user1.displayName.compareToIgnoreCase(user2.displayName);
            }

            if (!Character.isLetter(displayName1.charAt(0)) &&
                    !Character.isLetter(displayName2.charAt(0))) {
                // Both names start with a non-letter: digits come first, so "1x" sorts before "#x"
                // (-1), and two digit names or two non-digit names fall through to the
                // case-insensitive compare.
                if (Character.isDigit(displayName1.charAt(0)) &&
                        !Character.isDigit(displayName2.charAt(0))) {
                    return -1;
                } else if (!Character.isDigit(displayName1.charAt(0)) &&
                        Character.isDigit(displayName2.charAt(0))) {
                    return 1;
                }

                result = displayName1.compareToIgnoreCase(displayName2);
                return result;
            }

            return 0;
        }
    };

    public Contact(String id, String searchName, String displayName) {
        this.id = id;
        this.name = searchName;
        this.emails = new ArrayList<>();
        this.numbers = new ArrayList<>();

        this.displayName = displayName;

        // Always 0 here because both lists were just created; the add methods raise it by one per
        // entry.
        this.weight = this.emails.size() + this.numbers.size();
    }

    @Override
    public String toString() {

        String result = name;
        if(numbers.size()>0) {
            result += " "+"("+numbers.get(0)+")";
        }
        if(emails.size()>0) {
            result += " "+"("+emails.get(0)+")";
        }
        return result;
    }

    public void addEmail(String email) {
        this.emails.add(email);
        this.weight+=1;
    }

    public void addNumber(String number) {
        this.numbers.add(number);
        this.weight+=1;
    }

    /**
     * Needs an id and at least one email or number; a contact with an id but empty lists is not
     * valid.
     */
    public boolean isValid() {
        return this.id != null && (this.emails.size() > 0 || this.numbers.size() > 0);
    }

    @Override
    public boolean equals(Object other) {

        if (!(other instanceof Contact)) {
            return false;
        }

        // Only ids are compared, and this id must be non-null or the call throws.
        return this.id.equals(((Contact) other).id);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, so hashCode still works for contacts without an id.
        return this.id == null ? 0 : this.id.hashCode();
    }
}
