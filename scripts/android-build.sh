#!/usr/bin/env bash
# Android build step for plain Maven (run by exec-maven-plugin in generate-sources):
# unpacks the AARs that maven-dependency-plugin copied into target/aars, puts their classes on the
# class paths, runs Debian's aapt over the app's and the libraries' resources (R classes and the
# resource apk), and writes the config through which Robolectric finds both.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
work=$target/aar-work
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen"
rm -rf "$work" && mkdir -p "$work"

unzip_ok() { unzip "$@" || [ $? -eq 11 ]; }   # 11: nothing matched, which is fine

# 1. classes: main AARs into target/classes, test-only AARs into target/test-classes
unpack() { # $1 = aar, $2 = classes dir
    local name dir
    name=$(basename "$1" .aar); dir=$work/$name
    mkdir -p "$dir"
    unzip_ok -q -o "$1" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip_ok -q -n "$dir/classes.jar" -d "$2"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip_ok -q -n "$jar" -d "$2"; done
    return 0
}
for aar in $(ls "$target"/aars/main/*.aar | sort); do unpack "$aar" "$target/classes"; done
for aar in $(ls "$target"/aars/test/*.aar | sort); do
    [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

# 2. resources: aapt1 needs the clashes that Gradle's merger hides mended in the copies
for d in "$work"/*/res/*-v[0-9]*; do
    v=${d##*-v}; [[ $v =~ ^[0-9]+$ ]] && [ "$v" -gt 29 ] && rm -rf "$d"
done
python3 - "$work" <<'EOF'
import os, re, sys, filecmp
work = sys.argv[1]
aars = sorted(d for d in os.listdir(work) if os.path.isdir(os.path.join(work, d, 'res')))
# support appcompat-v7 and androidx appcompat ship the same abc_* layouts with other widget
# classes: the support copies that differ get their own names, and its R points at them
sup = next(a for a in aars if a.startswith('com.android.support.appcompat-v7-'))
andx = next(a for a in aars if a.startswith('androidx.appcompat.appcompat-1'))
renamed = set()
for sub in os.listdir(os.path.join(work, sup, 'res')):
    if not (sub.startswith('layout') or sub.startswith('menu')):
        continue
    for f in os.listdir(os.path.join(work, sup, 'res', sub)):
        other = os.path.join(work, andx, 'res', sub, f)
        if os.path.exists(other) and not filecmp.cmp(other, os.path.join(work, sup, 'res', sub, f), False):
            renamed.add(f[:-4])
for root, _, files in os.walk(os.path.join(work, sup, 'res')):
    for f in files:
        p = os.path.join(root, f)
        if not f.endswith('.xml'):
            continue
        s = open(p, encoding='utf-8').read()
        t = re.sub(r'@(layout|menu)/(\w+)', lambda m: '@%s/%s%s' % (m.group(1), m.group(2),
                   '__android_support_v7_appcompat' if m.group(2) in renamed else ''), s)
        if t != s:
            open(p, 'w', encoding='utf-8').write(t)
        if f[:-4] in renamed and (os.path.basename(root).startswith('layout') or os.path.basename(root).startswith('menu')):
            os.rename(p, os.path.join(root, f[:-4] + '__android_support_v7_appcompat.xml'))
open(os.path.join(work, 'renamed.txt'), 'w').write('\n'.join(sorted(renamed)))
# an attr defined with a format or values in two libraries: the first definition stays
seen = set()
attr = re.compile(r'<attr\b([^>]*?)(/>|>(.*?)</attr>)', re.S)
for a in aars:
    for root, _, files in os.walk(os.path.join(work, a, 'res')):
        if not os.path.basename(root).startswith('values'):
            continue
        for f in sorted(files):
            p = os.path.join(root, f)
            s = open(p, encoding='utf-8').read()
            spans = [m.span() for m in re.finditer(r'<declare-styleable\b.*?</declare-styleable>', s, re.S)]
            def fix(m):
                rest = m.group(1)
                name = re.search(r'name="([^"]+)"', rest).group(1)
                defines = 'format=' in rest or (m.group(3) or '').strip()
                if name.startswith('android:') or not defines:
                    return m.group(0)
                if name not in seen:
                    seen.add(name)
                    return m.group(0)
                inside = any(a <= m.start() < b for a, b in spans)
                return '<attr name="%s"/>' % name if inside else ''
            t = attr.sub(fix, s)
            t = re.sub(r'<id\s+name=', '<item type="id" name=', t)
            if t != s:
                open(p, 'w', encoding='utf-8').write(t)
EOF

# 3. aapt: the app's resources first, then each library's; R for every package that reads its own
res_args=(-S "$base/src/main/res")
for d in $(ls -d "$work"/*/res | sort); do res_args+=(-S "$d"); done
pkgs=$(grep -rahoE '([a-z][a-zA-Z0-9_]*/)+R\$[a-z]+' "$target/classes" | sed 's|/R\$.*||' | sort -u \
       | grep -v -e '^android$' -e '^com/alranix/quqibg$' | tr / . | paste -sd:)
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res_args[@]}" -A "$base/src/main/assets" \
    --extra-packages "com.prirevio.ctdialog:$pkgs" \
    -J "$gen" -F "$target/resources.ap_" 2>&1 | grep -v -e 'iCCP' -e '^$' || true
[ -f "$target/resources.ap_" ] || { echo "aapt failed" >&2; exit 1; }

# support appcompat's R.layout fields point at its own renamed copies
r=$gen/android/support/v7/appcompat/R.java
while read -r name; do
    [ -n "$name" ] || continue
    id=$(grep -oE "int ${name}__android_support_v7_appcompat=0x[0-9a-f]+" "$r" | sed 's/.*=//')
    [ -n "$id" ] && sed -i -E "s/(int ${name})=0x[0-9a-f]+;/\1=${id};/" "$r"
done < "$work/renamed.txt"

# 4. Robolectric reads these three keys from the test class path
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.alranix.quqibg
EOF
