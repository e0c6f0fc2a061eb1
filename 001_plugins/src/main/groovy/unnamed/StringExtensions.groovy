package unnamed

class StringExtensions {
    static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty()
    }
}
